/*
 * Room entity for one breach row, keyed by breach_guid, holding its viewed flag, version and
 * detail timestamp.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index repeats the primary key's uniqueness on breach_guid, so a duplicate guid is
 * rejected either way.
 */
@Entity(
    tableName = "BreachGuidDetails",
    indices = [Index(value = ["breach_guid"], unique = true)],
)
data class BreachGuidDetails(
    @ColumnInfo(name = "breach_guid")
    @PrimaryKey
    @JvmField
    val breachGuid: String,

    @ColumnInfo(name = "is_viewed", defaultValue = "0")
    @JvmField
    val isViewed: Boolean = false,

    @ColumnInfo(name = "breach_version", defaultValue = "0")
    @JvmField
    val breachVersion: Long = 0,

    @ColumnInfo(name = "breach_detail_timestamp", defaultValue = "")
    @JvmField
    val breachDetailTimestamp: String = ""
)
