package com.peltara.safebrowsingcore.internal.urldetectioneventguid

/** The stored detection events, one per (encrypted) URL. */
interface UrlDetectionEventDao {
    fun save(event: UrlDetectionEvent)

    fun getByUrl(url: String): UrlDetectionEvent?

    fun getAll(): List<UrlDetectionEvent>

    fun deleteByEventGuids(eventGuids: List<String>)
}
