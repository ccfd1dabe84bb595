/*
 * Returns a logger named for BreachRepository each time it is invoked, so it can serve as a lazy
 * initializer.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

internal object LoggerProvider : () -> Logger {
    override fun invoke(): Logger {
        return LoggerFactory.getLogger(BreachRepository::class.java)
    }
}
