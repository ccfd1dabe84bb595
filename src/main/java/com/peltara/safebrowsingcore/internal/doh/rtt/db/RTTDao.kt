package com.peltara.safebrowsingcore.internal.doh.rtt.db

/**
 * Access to the stored RTT probe runs.
 */
interface RTTDao {
    fun getAll(): ArrayList<RTTData>

    fun insert(rttData: RTTData): Long

    fun deleteAll()
}
