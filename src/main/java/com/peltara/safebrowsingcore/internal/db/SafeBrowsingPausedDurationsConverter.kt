/*
 * Turns the comma-separated text kept in the pause_durations_seconds column back into a
 * SafeBrowsingPausedDurations, which is the form the insertion adapter writes with
 * joinToString(",").
 */
package com.peltara.safebrowsingcore.internal.db

import androidx.room.TypeConverter

import com.peltara.shaded.slf4j.LoggerFactory

import kotlin.jvm.JvmStatic

/**
 * Type Converter for [SafeBrowsingPausedDurations]
 */
object SafeBrowsingPausedDurationsConverter {

    private val logger = LoggerFactory.getLogger(SafeBrowsingPausedDurationsConverter::class.java)

    @TypeConverter
    @JvmStatic
    fun parseDurations(pausedDurationsStr: String): SafeBrowsingPausedDurations{
        // pauseDurations is stored as comma separated list
        val pauseDurationList = mutableListOf<Long>()

        // Example: "30,,x,45" splits into four pieces and yields [30, 45], and an empty column
        // gives an empty list rather than an error.
        pausedDurationsStr.split(",").forEach() {duration ->
            try {
                if (duration.isNotEmpty()) {
                    pauseDurationList.add(duration.toLong())
                }
            } catch (ex: NumberFormatException) {
                // A piece that is not a whole number is logged and dropped, so the remaining
                // pieces are still parsed.
                logger.warn("{} Cannot convert store duration: {}", "[SBPRConverter]", ex)
            }
        }
        return SafeBrowsingPausedDurations(pauseDurationList)
    }

}
