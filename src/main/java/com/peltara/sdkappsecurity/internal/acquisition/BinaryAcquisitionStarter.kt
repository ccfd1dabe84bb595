package com.peltara.sdkappsecurity.internal.acquisition

import android.content.Context
import com.peltara.acquisition.AcquisitionFeature
import com.peltara.androidcommons.util.FileUtils
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.manifestmanagercore.ManifestComponent
import com.peltara.manifestmanagercore.NewsroomManager
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

/**
 * Holds the binary acquisition feature and closes it when stopped.
 */
class BinaryAcquisitionStarter(
    val newsroomManager: NewsroomManager,
    val acquisitionFeatureProducer: AcquisitionFeature.Producer,
    private val logger: Logger
) {

    /**
     * Null until assigned, and closing null does nothing. stop() only closes this while started is
     * true, so it must be assigned before started is set.
     */
    private var acquisitionFeature: AcquisitionFeature? = null

    /**
     * Looks up the context and newsroom manager through Components; the other constructors take
     * them directly.
     */
    constructor() : this(
        Components.from(AndroidComponent::class.java).context(),
        Components.from(ManifestComponent::class.java).newsroomManager()
    )

    constructor(context: Context, manager: NewsroomManager): this(
        manager = manager,
        producer = AcquisitionFeature.Producer(context)
    )

    constructor(manager: NewsroomManager, producer: AcquisitionFeature.Producer): this(
        newsroomManager = manager,
        acquisitionFeatureProducer = producer,
        logger = LoggerFactory.getLogger(BinaryAcquisitionStarter::class.java)
    )

    /**
     * Stops binary acquisition.
     */
    @Synchronized
    fun stop() {
        // started lives in the companion object, so it is shared by every instance. Calling stop()
        // again after a stop closes nothing.
        if (started) {
            logger.info("Stopping BinaryAcquisition from on-demand scanning.")
            FileUtils.closeQuietly(acquisitionFeature)
            started = false
        }
    }

    companion object {
        /**
         * Volatile so a change made under one instance's lock is visible to other threads and
         * other instances.
         */
        @Volatile
        var started = false
    }
}
