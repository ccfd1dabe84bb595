/*
 * Creates a PidScanDetection on each call. Each one gets its own named single-thread executor,
 * publisher and native helper, while the context and the rule registry are shared.
 */
package com.peltara.rootdetectioncore.internal.pidscandetection

import android.content.Context
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.Executors

class PidScanDetectionFactory @JvmOverloads constructor(val context: Context,
                                                        val ruleFactory: RootDetectionRuleRegistry = RootDetectionRuleRegistry()) {

    /**
     * Calls on the same factory run one at a time, yet each call still returns a new instance with
     * a new thread.
     */
    @Synchronized
    fun createInvestigator(): PidScanDetection {
        val executorService = Executors.newSingleThreadExecutor(NamedThreadFactory("PidScanMagiskDetectionInvestigator"))
        val publisher = PidScanMagiskDetectionPublisher(context)
        val nativeHelper = PidScanNativeHelper()

        return PidScanDetection(ruleFactory, executorService, publisher, nativeHelper)
    }
}
