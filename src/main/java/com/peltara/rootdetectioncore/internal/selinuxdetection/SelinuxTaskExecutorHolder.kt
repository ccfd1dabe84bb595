/*
 * Lazily creates one SelinuxDetectionTaskExecutor, with a task thread and a scanner thread, and
 * caches it in a static field.
 */
package com.peltara.rootdetectioncore.internal.selinuxdetection

import android.content.Context
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.Executors

class SelinuxTaskExecutorHolder constructor(private val context: Context, private val ruleFactory: RootDetectionRuleRegistry) {

    constructor(context: Context) : this(context, RootDetectionRuleRegistry())

    /**
     * Only the first creator's context and registry are used. Later calls, through this holder or
     * the factory, return the cached executor even if they pass different arguments.
     */
    fun getOrCreateExecutor(): SelinuxDetectionTaskExecutor = synchronized(SelinuxTaskExecutorHolder::class.java) {
        instance ?: run {
            val newExecutor = SelinuxDetectionTaskExecutor(
                Executors.newSingleThreadExecutor(NamedThreadFactory("SelinuxRootDetection-TaskExecutor")),
                Executors.newSingleThreadExecutor(NamedThreadFactory("SelinuxRootDetection-Scanner")),
                SelinuxDetectionScanner(context), ruleFactory, SelinuxDetector()
            )
            instance = newExecutor
            newExecutor
        }
    }

    companion object {

        /**
         * JvmField exposes this as a plain static field. Every read and write shown here happens
         * while holding the class lock.
         */
        @JvmField
        var instance: SelinuxDetectionTaskExecutor? = null
    }
}
