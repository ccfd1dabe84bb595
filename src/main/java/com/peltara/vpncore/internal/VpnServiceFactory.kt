/*
 * Creates and hands out the one VpnServiceImpl, kept in VpnServiceImpl.instance, wiring it from
 * the component registry, other factories and the application context. Every call takes the lock,
 * so concurrent first calls build a single instance and later calls return the stored one. The
 * packet engine gets its properties provider before the service is constructed, and only when the
 * instance is first built.
 */
package com.peltara.vpncore.internal

import androidx.preference.PreferenceManager
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.intent.IntentFactory
import com.peltara.androidcommons.util.NetworkChecker
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.net.LuciInterfaceFactory
import com.peltara.vpncore.DeviceVpnNetworksPublisherFactory
import com.peltara.vpncore.VpnCoreComponent
import com.peltara.vpncore.VpnPermissionStateDaoFactory
import com.peltara.vpncore.VpnService
import com.peltara.vpncore.VpnStateDaoFactory
import com.peltara.vpncore.vpnproperties.LookoutVpnPropertiesGenerator
import rx.schedulers.Schedulers

class VpnServiceFactory {

    companion object {

        fun getInstance(): VpnService {
            // The single VpnServiceImpl instance is created lazily under the class lock.
            synchronized(VpnServiceImpl::class.java) {
                if (VpnServiceImpl.instance == null) {
                    val applicationContext = Components.from(AndroidComponent::class.java).context().applicationContext
                    // The packet engine builds its tunnel from these properties; the conflict monitor reads them.
                    LuciInterfaceFactory.get().setVpnPropertiesProvider(LookoutVpnPropertiesGenerator())

                    // These casts throw ClassCastException if the factories return another
                    // implementation. The permission DAO factory is given the default shared
                    // preferences of the application context, and the service gets RxJava's shared
                    // io scheduler.
                    VpnServiceImpl.instance = VpnServiceImpl(
                        applicationContext,
                        IntentFactory(applicationContext),
                        VpnStateDaoFactory.getInstance() as VpnStateDaoImpl,
                        VpnPermissionStateDaoFactory.getInstance(
                            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        ) as VpnPermissionStateDaoImpl,
                        VpnPermissionRequestController.getInstance(),
                        VpnConflictMonitor(applicationContext),
                        Components.from(VpnCoreComponent::class.java).urlEventReactor(),
                        Components.from(VpnCoreComponent::class.java).vpnPackagesConfigProvider(),
                        Components.from(AndroidCommonsComponent::class.java).networkInfoProvider(),
                        Components.from(AndroidCommonsComponent::class.java).androidVersionUtils(),
                        Schedulers.io(),
                        NetworkChecker(applicationContext),
                        Components.from(VpnCoreComponent::class.java).dnsPacketHandlerProvider(),
                        LuciInterfaceFactory.get(),
                        DeviceVpnNetworksPublisherFactory.getInstance()
                    )
                }
                // The instance is read and returned while the lock is still held; the !! only
                // restates that the branch above has set it.
                return VpnServiceImpl.instance!!
            }
        }
    }
}
