/*
 * Holds one reason's pause durations, in seconds, in stored order.
 */
package com.peltara.safebrowsingcore.internal.db

data class SafeBrowsingPausedDurations(val pausedDurationListInSeconds: List<Long>)
