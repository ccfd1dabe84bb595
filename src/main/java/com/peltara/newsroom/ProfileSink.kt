package com.peltara.newsroom

import java.net.URI

/**
 * Receives the profiles an investigator produces, then the end of its run for a scheme.
 */
interface ProfileSink<in T> {
    fun publish(uri: URI, profile: T)

    fun complete(scheme: String)
}
