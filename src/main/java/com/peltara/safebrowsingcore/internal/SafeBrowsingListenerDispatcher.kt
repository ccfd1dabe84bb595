/*
 * Fans safe-browsing and PCP state changes out to fixed lists of listeners, one list per kind of
 * event, behind the SafeBrowsingFeatureEnabler interface. The no-argument constructor fetches the
 * listeners from SafeBrowsingCoreComponent, while the primary constructor takes the lists as
 * given. Each override walks its own list in order and calls the matching listener method with the
 * same argument. No state is kept apart from the five injected lists, and an empty list turns its
 * callback into a no-op.
 */
package com.peltara.safebrowsingcore.internal

import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.SafeBrowsingFeatureEnabledListener
import com.peltara.safebrowsingcore.PcpEnforcementFeatureListener
import com.peltara.safebrowsingcore.PcpEnforcementListener
import com.peltara.safebrowsingcore.PcpModeListener
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent
import com.peltara.safebrowsingcore.SafeBrowsingFeatureEnabler
import com.peltara.safebrowsingcore.SafeBrowsingVpnFeatureListener

/** Listeners dispatcher for sb mode changes. */
class SafeBrowsingListenerDispatcher
/**
 * List order is call order: each callback notifies listeners from index 0 upward, so the position
 * of an entry decides when it sees the event relative to the others.
 */
constructor(
    private val sbFeatureEnabledListeners: List<SafeBrowsingFeatureEnabledListener>,
    private val sbVpnFeatureListeners: List<SafeBrowsingVpnFeatureListener>,
    private val pcpEnforcementFeatureListeners: List<PcpEnforcementFeatureListener>,
    private val onUpgradeSafeBrowsingListeners: List<PcpEnforcementListener>,
    private val pcpOperatingModeListeners: List<PcpModeListener>
) : SafeBrowsingFeatureEnabler {
    // safeBrowsingInitializer() is placed in all five lists: last in the feature-enabled list
    // (after usage, preferences and paused-reason aggregator) and first in the operating-mode
    // list. The `as List<...>` casts are not checked per element at runtime on the JVM, so every
    // object placed in a list must implement that list's listener type.
    constructor() :
        this(
            listOf(
                Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingUsageInitializer(),
                Components.from(SafeBrowsingCoreComponent::class.java)
                    .safeBrowsingPreferencesInitializer(),
                Components.from(SafeBrowsingCoreComponent::class.java)
                    .safeBrowsingPausedReasonTypeAggregator(),
                Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingInitializer())
                    as List<SafeBrowsingFeatureEnabledListener>,
            listOf(
                Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingInitializer())
                    as List<SafeBrowsingVpnFeatureListener>,
            listOf(
                Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingInitializer())
                    as List<PcpEnforcementFeatureListener>,
            listOf(
                Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingInitializer())
                    as List<PcpEnforcementListener>,
            listOf(
                Components.from(SafeBrowsingCoreComponent::class.java)
                    .safeBrowsingInitializer(),
                Components.from(SafeBrowsingCoreComponent::class.java).safeBrowsingUsageInitializer())
                as List<PcpModeListener>)

    /** Notifies listeners, in order, of the feature enabled event. */
    override fun sbFeatureGroupEnabled(isEnabled: Boolean) {
        // Listeners run synchronously on the caller's thread; an exception from one listener stops
        // the loop, so the listeners after it are not notified.
        for (listener in sbFeatureEnabledListeners) {
            listener.onSafeBrowsingFeatureEnabled(isEnabled)
        }
    }

    /** Notifies listeners, in order, of the vpn changes event. */
    override fun sbVpnGroupEnabled(isEnabled: Boolean) {
        for (listener in sbVpnFeatureListeners) {
            listener.onSafeBrowsingVpnEnabled(isEnabled)
        }
    }

    // Forwards the PCP enforcement flag to each enforcement-feature listener in list order.
    override fun pcpEnforcementGroupEnabled(isEnabled: Boolean) {
        for (listener in pcpEnforcementFeatureListeners) {
            listener.onPcpEnforcementEnabled(isEnabled)
        }
    }

    // Passes the upgrade flag unchanged to each upgrade listener in list order.
    override fun onUpgrade(isUpgraded: Boolean) {
        for (listener in onUpgradeSafeBrowsingListeners) {
            listener.onUpgrade(isUpgraded)
        }
    }

    // Carries no argument: listeners are only told that the PCP operating mode changed and must
    // read the new mode themselves.
    override fun onPcpOperatingModeChanged() {
        for (listener in pcpOperatingModeListeners) {
            listener.onPcpOperatingModeChanged()
        }
    }
}
