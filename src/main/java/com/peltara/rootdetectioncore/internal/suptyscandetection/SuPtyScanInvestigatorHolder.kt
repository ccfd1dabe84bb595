/*
 * Gives every caller the same SuPtyScanInvestigator. The instance lives in the companion object,
 * so all holders share it. It is built from the dependencies of whichever holder first calls
 * getInvestigator, and later holders get that instance whatever their own constructor arguments
 * were.
 */
package com.peltara.rootdetectioncore.internal.suptyscandetection

import android.content.Context
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SuPtyScanInvestigatorHolder(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executorService: ExecutorService,
    private val publisher: SuPtyScanRootDetectionPublisher,
    private val nativeHelper: SuPtyScanNativeHelper
) {
    companion object {
        private var suPtyScanInvestigator: SuPtyScanInvestigator? = null
    }

    /**
     * The single-thread executor runs scan and stop tasks one at a time, in submission order.
     */
    constructor(context: Context) : this(
        RootDetectionRuleRegistry(),
        Executors.newSingleThreadExecutor(NamedThreadFactory("SuPtyScanInvestigator")),
        SuPtyScanRootDetectionPublisher(context),
        SuPtyScanNativeHelper()
    )

    /**
     * Locking on the companion object gives every holder the same lock, so concurrent first calls
     * create only one investigator.
     */
    fun getInvestigator(): SuPtyScanInvestigator = synchronized(Companion) {
        if (suPtyScanInvestigator == null) {
            suPtyScanInvestigator =
                SuPtyScanInvestigator(ruleFactory, executorService, publisher, nativeHelper)
        }
        suPtyScanInvestigator!!
    }
}
