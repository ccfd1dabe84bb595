package com.peltara.newsroom.listeners

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners told of each installed or removed application's uri.
 */
object ApplicationChangeListenerList {
    val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun onChange(uri: String) {
        listeners.forEach { it(uri) }
    }
}
