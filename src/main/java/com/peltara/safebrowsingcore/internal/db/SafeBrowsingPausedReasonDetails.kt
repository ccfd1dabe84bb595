package com.peltara.safebrowsingcore.internal.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

import metrics.SafeBrowsingPausedReason.SafeBrowsingPausedReasonType

/** SafeBrowsingPausedReasons database entity.  */
@Entity(tableName = "SafeBrowsingPausedReasonDetails")
internal data class SafeBrowsingPausedReasonDetails(

    @PrimaryKey
    @ColumnInfo(name = "sb_paused_reason_type")
    val sbPausedReasonType: SafeBrowsingPausedReasonType,

    @ColumnInfo(name = "count")
    val count: Int,

    @ColumnInfo(name = "pause_durations_seconds")
    @TypeConverters(SafeBrowsingPausedDurationsConverter::class)
    val pauseDurationsSeconds: SafeBrowsingPausedDurations,
)
