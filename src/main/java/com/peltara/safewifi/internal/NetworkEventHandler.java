/*
 * Turns each network-security result into SafeWifi threat bookkeeping: it decides whether the
 * status shows a man-in-the-middle anomaly, then keeps at most one active threat record in the
 * threat store, reporting ACTIVE and CLEARED transitions through the event reporter. After each
 * enrolled update it builds a SafeWifiStatus (current network, active threat and any threat just
 * resolved) and hands it to a probe-result notifier for the registered listeners.
 * onNetworkDisconnected resolves the stored threat when its network goes away. Both callbacks do
 * nothing until the device is enrolled, and buildThreatInfo turns a stored record into the
 * resolved-threat view used by both paths.
 */
package com.peltara.safewifi.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.Immutable;
import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.MiTMThreatState;
import com.peltara.bluffdale.enums.NetworkType;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.networksecurity.NetworkSecurityEventPublisher;
import com.peltara.networksecurity.NetworkSecurityStatus;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentDetails;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentProvider;
import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.safewifi.SafeWifiNetworkInfo;
import com.peltara.safewifi.SafeWifiStatus;
import com.peltara.safewifi.SafeWifiThreatInfo;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives notifications from {@link com.peltara.networksecurity.NetworkSecurity}
 * about network state changes and stores the anomalous network as a threat
 * in the SafeWifi threat store.
 */
public final class NetworkEventHandler implements NetworkSecurityEventPublisher {

    /**
     * Only these three properties count as a MITM threat; other anomalies such as VPN_PRESENT or
     * PROXY_PRESENT alone never create or keep a threat record, though they are still passed to
     * listeners and reports.
     */
    public static final List<AnomalousProperties> MITM_PROPERTIES = Immutable.newList(
                AnomalousProperties.HOST_CERTIFICATE,
                AnomalousProperties.LINK_PROFILE,
                AnomalousProperties.PROTOCOL_PARAMETERS
    );

    public final Logger log = LoggerFactory.getLogger(NetworkEventHandler.class);
    /**
     * Used as a single slot: the handler reads, clears and saves "the" active threat without any
     * key, so a new threat replaces the old one.
     */
    public final SafeWifiThreatStore threatStore;
    public final ThreatEventReporter eventReporter;
    public final ListenerRegistry listenerNotifier;
    public final EnrollmentDatastore enrollmentDatastore;
    public final NetworkThreatAssessmentProvider assessmentProvider;
    public final SystemWrapper systemWrapper;

    /**
     * Pulls the enrollment datastore and system wrapper from the component graph and creates fresh
     * instances of the other collaborators; the second constructor takes them all directly.
     */
    public NetworkEventHandler(Context context) {
        this(new SafeWifiThreatStore(context),
                new ThreatEventReporter(),
                new ListenerRegistry(),
                Components.from(EnrollmentComponent.class).enrollmentDatastore(),
                new NetworkThreatAssessmentProvider(),
                Components.from(AndroidCommonsComponent.class).systemWrapper());
    }

    public NetworkEventHandler(SafeWifiThreatStore threatStore,
                        ThreatEventReporter eventReporter,
                        ListenerRegistry listenerNotifier,
                        EnrollmentDatastore enrollmentDatastore,
                        NetworkThreatAssessmentProvider assessmentProvider,
                        SystemWrapper systemWrapper) {
        this.threatStore = threatStore;
        this.eventReporter = eventReporter;
        this.listenerNotifier = listenerNotifier;
        this.enrollmentDatastore = enrollmentDatastore;
        this.assessmentProvider = assessmentProvider;
        this.systemWrapper = systemWrapper;
    }

    /**
     * Method called when network security starts a network probing computation.
     * No action is needed here; results are handled when the new network state arrives.
     *
     * @param networkIdentity the network identity to be inspected.
     * @param trigger the cause of this probing request
     *
     */
    @Override
    public void onProbingStarted(NetworkIdentity networkIdentity, ProbingTrigger trigger) {
    }

    /**
     * Records threat changes for the new Wifi network state in the SafeWifi threat store
     * and reports them. Sends out an update to all probe result listeners.
     *
     * @param networkSecurityStatus the detailed status of the new network state
     */
    @Override
    public void onNewNetworkState(NetworkSecurityStatus networkSecurityStatus) {
        // Without enrollment nothing happens at all: no store change, no report and no listener
        // update.
        if (!enrollmentDatastore.isEnrolled()) {
            log.warn("Network Security [safe-wifi] onNewNetworkState: ignored since SafeWifi is NOT initialized");
            return;
        }

        NetworkContext context = networkSecurityStatus.getNetworkContext();
        // VPN_PRESENT takes priority over the context's name, and "Unknown" is used only when
        // there is no context and no VPN; e.g. a status with VPN_PRESENT and context name "Cafe"
        // yields "VPN". The context's name may itself be null.
        String networkName = "Unknown";
        if (networkSecurityStatus.getAnomalousProperties().contains(AnomalousProperties.VPN_PRESENT)) {
            networkName = "VPN";
        } else if (context != null) {
            networkName = context.network_name;
        }

        // Stays null when the status has no network context.
        String networkBssid = context != null ? context.wifi_bssid : null;
        List<AnomalousProperties> anomalousProperties = networkSecurityStatus.getAnomalousProperties();
        SafeWifiThreatStore.ThreatRecord activeThreat = threatStore.getActiveThreat();
        // True means "store and report a new threat"; it is turned off only when the same network
        // already has an active threat.
        boolean mitmThreatPresent = true;
        boolean resolvedThreat = false;

        // Copies the list before retainAll so the status's own anomaly list is not modified; the
        // copy keeps only MITM properties, e.g. [VPN_PRESENT, HOST_CERTIFICATE] becomes
        // [HOST_CERTIFICATE].
        List<AnomalousProperties> commonAnomalyProperties =
                new ArrayList<AnomalousProperties>(networkSecurityStatus.getAnomalousProperties());
        commonAnomalyProperties.retainAll(MITM_PROPERTIES);

        boolean noMitmThreatPresent = commonAnomalyProperties.isEmpty();

        //if no mitm threat, check to see if we need to resolve an existing threat
        if (noMitmThreatPresent) {
            // A stored threat with no MITM anomaly now is resolved: the record is cleared and a
            // CLEARED event is sent with the stored guid and assessment values, so it pairs with
            // the earlier ACTIVE event.
            if (activeThreat != null) {
                resolvedThreat = true;

                //clear old threat from the store
                threatStore.clearThreat();
                eventReporter.reportThreatState(getDeviceGuid(), activeThreat.guid, networkSecurityStatus,
                        MiTMThreatState.CLEARED, activeThreat.assessmentId, activeThreat.clientResponse,
                        activeThreat.policyVersion);
            }
        } else {
            if (activeThreat != null) {

                // Threats are matched by network name only (StringUtils.equals treats two nulls as
                // equal); a different name resolves the old threat before a new one is recorded
                // below.
                if (!StringUtils.equals(networkName, activeThreat.networkName)) {
                    resolvedThreat = true;

                    //clear old threat from the store
                    threatStore.clearThreat();
                    eventReporter.reportThreatState(getDeviceGuid(), activeThreat.guid, networkSecurityStatus,
                            MiTMThreatState.CLEARED, activeThreat.assessmentId, activeThreat.clientResponse,
                            activeThreat.policyVersion);
                } else {
                    //same threat, don't do anything
                    mitmThreatPresent = false;
                }
            }

            // Reached either with no stored threat or right after the old one was cleared for a
            // different network.
            if (mitmThreatPresent) {

                // A fresh random guid identifies the threat; the ACTIVE event below and the later
                // CLEARED event both carry it.
                String guid = UUID.randomUUID().toString();
                // The assessment id, client response and policy version are saved in the record so
                // the CLEARED report can repeat the same values.
                NetworkThreatAssessmentDetails assessmentDetails = assessmentProvider.getMitmAssessmentDetails();

                // save threat to the store
                threatStore.saveThreat(new SafeWifiThreatStore.ThreatRecord(
                        networkName,
                        guid,
                        assessmentDetails.getAssessmentId(),
                        assessmentDetails.getClientResponse(),
                        assessmentDetails.getPolicyVersion(),
                        systemWrapper.currentTimeMillis(),
                        networkSecurityStatus.getNetworkType(),
                        networkSecurityStatus.getNetworkContext(),
                        networkSecurityStatus.getAnomalousProperties(),
                        networkSecurityStatus.getWifiSecurityType()
                ));

                // report
                eventReporter.reportThreatState(getDeviceGuid(), guid, networkSecurityStatus, MiTMThreatState.ACTIVE,
                        assessmentDetails.getAssessmentId(), assessmentDetails.getClientResponse(),
                        assessmentDetails.getPolicyVersion());
            }
        }

        // notify listeners
        SafeWifiNetworkInfo networkInfo = SafeWifiNetworkInfo.builder()
                .setNetworkName(networkName)
                .setBssid(networkBssid)
                .setAnomalousProperties(anomalousProperties)
                .setNetworkType(networkSecurityStatus.getNetworkType() != null ?
                    networkSecurityStatus.getNetworkType() : NetworkType.NETWORK_TYPE_UNKNOWN)
                .setConnected(context != null && context.connected != null ? context.connected : false)
                .setProxyConfiguration(context != null ? context.proxy_config : null)
                .setVpnConfiguration(context != null ? context.vpn_configuration : null)
                .setDnsIpAddresses(context != null ? context.dns_ip_address : null)
                .setAccessPointHostName(context != null ? context.access_point_hostname : null)
                .setWifiSecurityType(networkSecurityStatus.getWifiSecurityType())
                .build();


        // Re-reads the store after the changes above, so this reflects a threat just saved or
        // cleared; only its guid and detection time are exposed, with no resolution time or
        // network info.
        SafeWifiThreatStore.ThreatRecord activeThreatRecord = threatStore.getActiveThreat();

        SafeWifiThreatInfo activeThreatInfo = activeThreatRecord != null ?
                SafeWifiThreatInfo.builder()
                    .setGuid(activeThreatRecord.guid)
                    .setDetectionTimestamp(activeThreatRecord.detectionTimestamp)
                    .setResolutionTimestamp(null)
                    .setSafeWifiNetworkInfo(null)
                    .build()
                : null;

        // Uses the record read before clearing, so the resolved view describes the old threat,
        // stamped with the current time as its resolution time.
        SafeWifiThreatInfo resolvedThreatInfo = resolvedThreat ? buildThreatInfo(activeThreat) : null;

        SafeWifiStatus status = SafeWifiStatus.builder()
                .setSafeWifiNetworkInfo(networkInfo)
                .setActiveThreat(activeThreatInfo)
                .setResolvedThreat(resolvedThreatInfo)
                .build();

        ListenerRegistry.ProbeResultNotifier notifier;

        // Only the notifier's construction from the static listener list runs under the registry
        // instance's monitor; the notification itself runs outside the lock.
        synchronized (listenerNotifier) {
            notifier = new ListenerRegistry.ProbeResultNotifier(ListenerRegistry.listeners,
                    new Handler(Looper.getMainLooper()));
        }

        // Listeners get a status on every enrolled update, whether or not the threat state
        // changed.
        notifier.onNetworkProbeComplete(status);
    }

    /**
     * Resolves the active threat if it belongs to the disconnected network and notifies listeners.
     * @param networkIdentity the network that was disconnected
     */
    @Override
    public void onNetworkDisconnected(NetworkIdentity networkIdentity) {
        // Same enrollment gate as onNewNetworkState: unenrolled devices get no store change or
        // notification.
        if (!enrollmentDatastore.isEnrolled()) {
            log.warn("Network Security [safe-wifi] onNetworkDisconnected: ignored since SafeWifi is NOT initialized");
            return;
        }

        String networkName = networkIdentity.getNetworkName();

        SafeWifiThreatStore.ThreatRecord activeThreat = threatStore.getActiveThreat();
        // Only a disconnect from the network whose name matches the stored threat resolves it;
        // other disconnects notify nobody.
        boolean mitmNetworkResolved = activeThreat != null && StringUtils.equals(networkName, activeThreat.networkName);

        if (mitmNetworkResolved) {

            // A synthetic status with no probing results or anomalies and a DISCONNECTED_FROM_WIFI
            // security type, built only to carry the CLEARED report.
            NetworkSecurityStatus status =
                    new NetworkSecurityStatus(ProbingTrigger.NETWORK_CHANGED, Collections.<ProbingResult>emptyList(),
                            Collections.<AnomalousProperties>emptyList(), null, -1, 0, false,
                            WifiSecurityType.DISCONNECTED_FROM_WIFI);

            //clear old threat from the store
            threatStore.clearThreat();
            eventReporter.reportThreatState(getDeviceGuid(), activeThreat.guid, status, MiTMThreatState.CLEARED,
                    activeThreat.assessmentId, activeThreat.clientResponse, activeThreat.policyVersion);

            NetworkContext context = status.getNetworkContext();

            // Describes the disconnected network by name alone, with an empty anomaly list and the
            // synthetic status's type and security values.
            SafeWifiNetworkInfo networkInfo = SafeWifiNetworkInfo.builder()
                    .setNetworkName(networkName)
                    .setBssid(context != null ? context.wifi_bssid : null)
                    .setAnomalousProperties(Collections.<AnomalousProperties>emptyList())
                    .setNetworkType(status.getNetworkType())
                    .setConnected(context != null && context.connected != null ? context.connected : false)
                    .setProxyConfiguration(context != null ? context.proxy_config : null)
                    .setVpnConfiguration(context != null ? context.vpn_configuration : null)
                    .setDnsIpAddresses(context != null ? context.dns_ip_address : null)
                    .setAccessPointHostName(context != null ? context.access_point_hostname : null)
                    .setWifiSecurityType(status.getWifiSecurityType())
                    .build();

            // No active threat remains after the disconnect; the cleared record is reported as
            // resolved.
            SafeWifiStatus wifiStatus = SafeWifiStatus.builder()
                    .setSafeWifiNetworkInfo(networkInfo)
                    .setActiveThreat(null)
                    .setResolvedThreat(buildThreatInfo(activeThreat))
                    .build();

            ListenerRegistry.ProbeResultNotifier notifier;
            synchronized (listenerNotifier) {
                notifier = new ListenerRegistry.ProbeResultNotifier(ListenerRegistry.listeners,
                        new Handler(Looper.getMainLooper()));
            }

            notifier.onNetworkProbeComplete(wifiStatus);

        }
    }

    /**
     * Returns null for a null record; otherwise rebuilds network info from the snapshot stored
     * with the threat and sets the resolution time to the current clock.
     */
    public SafeWifiThreatInfo buildThreatInfo(SafeWifiThreatStore.ThreatRecord threat) {
        SafeWifiThreatInfo detectedThreatInfo = null;

        if (threat != null) {

            SafeWifiNetworkInfo networkInfo = SafeWifiNetworkInfo.builder()
                    .setNetworkName(threat.networkName)
                    .setBssid(threat.networkContext != null ? threat.networkContext.wifi_bssid : null)
                    .setAnomalousProperties(threat.anomalousProperties)
                    .setNetworkType(threat.networkType)
                    .setConnected(threat.networkContext != null && threat.networkContext.connected != null
                            ? threat.networkContext.connected : false)
                    .setProxyConfiguration(threat.networkContext != null ? threat.networkContext.proxy_config : null)
                    .setVpnConfiguration(threat.networkContext != null
                            ? threat.networkContext.vpn_configuration : null)
                    .setDnsIpAddresses(threat.networkContext != null ? threat.networkContext.dns_ip_address : null)
                    .setAccessPointHostName(threat.networkContext != null
                            ? threat.networkContext.access_point_hostname : null)
                    .setWifiSecurityType(threat.wifiSecurityType)
                    .build();

            detectedThreatInfo = SafeWifiThreatInfo.builder()
                    .setGuid(threat.guid)
                    .setDetectionTimestamp(threat.detectionTimestamp)
                    .setResolutionTimestamp(systemWrapper.currentTimeMillis())
                    .setSafeWifiNetworkInfo(networkInfo)
                    .build();
        }

        return detectedThreatInfo;
    }

    /**
     * Read from the enrollment datastore on each report.
     */
    private String getDeviceGuid() {
        return enrollmentDatastore.getDeviceGuid();
    }
}
