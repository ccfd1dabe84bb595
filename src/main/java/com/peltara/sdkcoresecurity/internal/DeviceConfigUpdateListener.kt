/*
 * Reacts to a successful device-config update by pushing the new configuration to three consumers
 * in a fixed order: the core security observable, the MITM config listeners, then the discovery
 * network settings. Each step looks up its dependency from the component registry at call time.
 * The discovery step may overwrite the stored cluster and discovery URL, and then queues a REST
 * client rebuild on the factory's executor.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.commonplatform.Components
import com.peltara.deviceconfig.DeviceConfigUpdateSuccessCallback
import com.peltara.deviceconfig.model.DiscoveryServiceConfigWrapper
import com.peltara.deviceconfig.model.DiscoveryServiceDeviceConfig
import com.peltara.networksecurity.NetworkSecurityComponent
import com.peltara.restclient.LookoutRestClientComponent
import com.peltara.restclient.discovery.DiscoveryServiceConfig
import com.peltara.sdkcoresecurity.internal.discovery.DiscoveryNetworkHolder
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

internal class DeviceConfigUpdateListener : DeviceConfigUpdateSuccessCallback {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DeviceConfigUpdateListener::class.java)
    }

    override fun onDeviceConfigUpdateSuccess() {
        logger.info("Handling onDeviceConfigUpdateSuccess")
        updateCoreObservable()

        updateMitmConfig()

        updateDiscoveryConfig()
    }

    private fun updateMitmConfig() {
        val mitmConfigProvider = Components.from(NetworkSecurityComponent::class.java).mitmConfigProvider()
        // Only a SdkMitmConfigProvider exposes its listener list and config source; any other
        // provider type is logged as an error and no listener is notified.
        if (mitmConfigProvider is SdkMitmConfigProvider) {
            SdkMitmConfigProvider.logger.info("Notifying {} update listeners about MitmConfig Update", mitmConfigProvider.updateListeners.size)
            // Read once, so every listener receives the same config object.
            val mitmConfig = mitmConfigProvider.mitmConfigSource.mitmConfig
            mitmConfigProvider.updateListeners.forEach { listener ->
                listener.onConfigUpdated(mitmConfig)
            }
        } else {
            logger.error("Mitm config provider type mismatch")
        }
    }

    private fun updateCoreObservable() {
        val coreObservable = Components.from(SdkCoreSecurityComponentImpl::class.java).coreSecurityObservable
        coreObservable.notifyConfigUpdated()
    }

    private fun updateDiscoveryConfig(){
        val discoveryConfigWrapper: DiscoveryServiceConfigWrapper = DiscoveryServiceDeviceConfig().config
        val remoteConfig = discoveryConfigWrapper.discoveryServiceConfig

        // A return inside this apply block leaves updateDiscoveryConfig itself, so none of the
        // later checks, setting writes or rebuilds happen.
        DiscoveryNetworkHolder().apply {
            if (remoteConfig == null) {
                logger.error("Discovery remote config was absent")
                return
            }

            val defaultRemoteConfig = DiscoveryServiceConfig.builder()
                .setCluster(networkSettings.stageName)
                .setDiscoveryUrl(networkSettings.discoveryUrl)
                .build()

            // the config built from the current network settings is the one currently in use
            if (defaultRemoteConfig == remoteConfig) {
                logger.info("Discovery remote config is same config: [cluster: ${defaultRemoteConfig.cluster}]. Skipping update")
                return
            }

            // Either value blank means the remote config is rejected, so the stored settings are
            // never overwritten with an empty cluster or URL.
            if (remoteConfig.cluster.isNullOrBlank() ||
                remoteConfig.discoveryUrl.isNullOrBlank()){
                logger.error("Discovery device config is empty")
                return
            }

            logger.debug("Updating discovery config: [cluster: ${remoteConfig.cluster}]")

            // Both settings are written before the rebuild task is queued below, so the task is
            // created after the new URL and stage name are in place.
            networkSettings.apply {
                discoveryUrl = remoteConfig.discoveryUrl
                stageName = remoteConfig.cluster
            }

            Components.from(LookoutRestClientComponent::class.java).lookoutRestClientFactory().apply {
                // The factory must be a SdkRestClientFactory or this cast throws ClassCastException.
                // The rebuild runs on the factory's executor, not on this thread.
                val task = RestClientUpdateTask(this as SdkRestClientFactory)
                this.executor.execute(task)
            }
        }
    }
}
