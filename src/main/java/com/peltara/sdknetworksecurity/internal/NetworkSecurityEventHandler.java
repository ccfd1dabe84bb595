/*
 * Receives network-security events and keeps the threat store, metron reports and the SafeWifi
 * listener in step with them. onNewNetworkState classifies the current network and tests its
 * anomalous properties. It then reports against the existing active threat, resolves it and
 * records a new one, or resolves it when the network is clean, and finally rereads the store and
 * publishes a SafeWifiStatus. onNetworkDisconnected resolves the active threat only when the
 * disconnected network's name matches it. Every read uses only the first active network threat,
 * while resolution clears all of them at once.
 */
package com.peltara.sdknetworksecurity.internal;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.Immutable;
import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.androidcommons.util.LogUtils;
import com.peltara.androidcommons.util.ManageExternalStorageUtil;
import com.peltara.androidcommons.util.PermissionsChecker;
import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.NetworkType;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.bluffdale.messages.security.ProbingResult;
import com.peltara.change.events.threat.Classification;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.DeviceConfigComponent;
import com.peltara.deviceconfig.DeviceConfigUpdater;
import com.peltara.networksecurity.NetworkSecurityEventPublisher;
import com.peltara.networksecurity.NetworkSecurityStatus;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentDetails;
import com.peltara.networksecurity.assessment.NetworkThreatAssessmentProvider;
import com.peltara.networksecurity.metron.NetworkConnectionStateMetronPublisher;
import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.safewifi.SafeWifiListener;
import com.peltara.safewifi.SafeWifiNetworkInfo;
import com.peltara.safewifi.SafeWifiStatus;
import com.peltara.safewifi.SafeWifiThreatInfo;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.NetworkThreat;
import com.peltara.threatcore.model.NetworkThreatData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * This subscribes to NetworkSecurity events.
 * Updates the threat database, reports to metron and publishes
 * state-changes of the current network to the SafeWifi listener.
 */
public final class NetworkSecurityEventHandler implements NetworkSecurityEventPublisher {

    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkSecurityEventHandler.class);

    @NonNull
    public final ThreatDataStoreFactory threatDataStoreFactory;
    @NonNull
    public final NetworkConnectionStateMetronPublisher metronPublisher;
    @NonNull
    public final PermissionsChecker permissionsChecker;
    @NonNull
    public final NetworkThreatAssessmentProvider threatAssessmentProvider;
    /**
     * Receives every published SafeWifiStatus; it has no null annotation, but both publishing
     * paths call it without a check, so it must be non-null by the time events arrive.
     */
    public final SafeWifiListener safeWifiListener;
    @NonNull
    public final LogUtils logUtils;
    @NonNull
    public final DeviceConfigUpdater deviceConfigUpdater;

    /**
     * Shared by every handler instance; set only when a first targeted-MITM detection starts a
     * successful device-config fetch. While it is non-null, a later targeted-MITM status is
     * handled at once instead of fetching again; any status reaching the anomaly or clean path
     * clears it.
     */
    public static NetworkSecurityStatus pendingMitmStatus = null;

    /**
     * Creates the store factory and permission checker from the context, and takes the log
     * utilities and device-config updater from the component registry.
     */
    public NetworkSecurityEventHandler(@Nonnull Context context,
            NetworkProbeListener safeWifiListener) {
        this(new ThreatDataStoreFactory(context), new NetworkConnectionStateMetronPublisher(),
                new PermissionsChecker(context, new AndroidVersionUtils(), new ManageExternalStorageUtil()),
                new NetworkThreatAssessmentProvider(),
                Components.from(AndroidCommonsComponent.class).logUtils(),
                Components.from(DeviceConfigComponent.class).deviceConfigUpdater(),
                safeWifiListener);
    }

    /**
     * Stores each collaborator as given, with no null checks despite the annotations.
     */
    public NetworkSecurityEventHandler(@Nonnull ThreatDataStoreFactory threatDataStoreFactory,
            @Nonnull NetworkConnectionStateMetronPublisher metronPublisher,
            @Nonnull PermissionsChecker permissionsChecker,
            @Nonnull NetworkThreatAssessmentProvider threatAssessmentProvider,
            @Nonnull LogUtils logUtils,
            @Nonnull DeviceConfigUpdater deviceConfigUpdater,
            NetworkProbeListener safeWifiListener) {
        this.threatDataStoreFactory = threatDataStoreFactory;
        this.metronPublisher = metronPublisher;
        this.permissionsChecker = permissionsChecker;
        this.threatAssessmentProvider = threatAssessmentProvider;
        this.logUtils = logUtils;
        this.safeWifiListener = safeWifiListener;
        this.deviceConfigUpdater = deviceConfigUpdater;
    }

    /**
     * Probing started for a network
     *
     * @param networkIdentity identifying information of the network about to be probed
     * @param probingTrigger the reason why the probe was triggered
     */
    @Override
    public void onProbingStarted(@Nonnull NetworkIdentity networkIdentity,
            @Nonnull ProbingTrigger probingTrigger) {
        // nothing to do here
    }

    /**
     * Wi-Fi identity anomalies; they count toward a threat only when location permission for
     * networks is granted, and then also add the ROGUE_WIFI classification.
     */
    public static final List<AnomalousProperties> wifiAnomalyProperties = Immutable.newList(
            AnomalousProperties.WIFI_AP_HOST,
            AnomalousProperties.WIFI_BSSID,
            AnomalousProperties.WIFI_SSID);

    /**
     * Anomalies that count toward a threat whatever the permission state, and that add the
     * ACTIVE_MITM classification.
     */
    public static final List<AnomalousProperties> networkAnomalyProperties = Immutable.newList(
            AnomalousProperties.HOST_CERTIFICATE,
            AnomalousProperties.LINK_PROFILE,
            AnomalousProperties.PROTOCOL_PARAMETERS);

    /**
     * Union of the two lists above, used as the threat test when location permission is granted.
     */
    public static final List<AnomalousProperties> locationAnomalyProperties = Immutable.newList(
            // network anomalies
            AnomalousProperties.HOST_CERTIFICATE,
            AnomalousProperties.LINK_PROFILE,
            AnomalousProperties.PROTOCOL_PARAMETERS,
            // wifi anomalies
            AnomalousProperties.WIFI_AP_HOST,
            AnomalousProperties.WIFI_BSSID,
            AnomalousProperties.WIFI_SSID);

    /**
     * Handles a new network security state, recording or resolving network threats.
     *
     * @param networkSecurityStatus status information of the current network
     */
    @Override
    public void onNewNetworkState(@NonNull NetworkSecurityStatus networkSecurityStatus) {
        // VPN_PRESENT takes precedence, then a network id of -1 means mobile and any other id
        // Wi-Fi. Example: anomalies [VPN_PRESENT] with id 5 give VPN; no VPN with id -1 gives
        // mobile; no VPN with id 5 gives Wi-Fi.
        NetworkThreat.NetworkType networkType = networkSecurityStatus.getAnomalousProperties().contains(AnomalousProperties.VPN_PRESENT) ?
                NetworkThreat.NetworkType.NETWORK_TYPE_VPN :
                (networkSecurityStatus.getNetworkId() == -1 ?
                NetworkThreat.NetworkType.NETWORK_TYPE_MOBILE : NetworkThreat.NetworkType.NETWORK_TYPE_WIFI);
        NetworkContext networkContext = networkSecurityStatus.getNetworkContext();
        // A VPN is always named "VPN"; otherwise a null context gives "Unknown". This name is what
        // gets compared with the stored threat's name below.
        String networkName = networkSecurityStatus.getAnomalousProperties().contains(AnomalousProperties.VPN_PRESENT) ?
                "VPN" : (networkContext != null ? networkContext.network_name : "Unknown");
        // The network counts as threatened when any anomaly falls in the applicable set. Example:
        // [WIFI_SSID] is threatened with location permission but not without it; VPN_PRESENT alone
        // is in neither set and never counts.
        boolean hasAnomalousProperties = !Collections.disjoint(networkSecurityStatus.getAnomalousProperties(), permissionsChecker.isGrantedApplicableLocationPermissionForNetwork() ?
                locationAnomalyProperties : networkAnomalyProperties);

        LOGGER.debug("onNewNetworkState: {} ", logUtils.getSanitizedNetworkName(networkName));

        // This first snapshot of the active threat is what the clean path resolves and what the
        // resolved-threat info at the end describes.
        IThreatDataStore threatDb = threatDataStoreFactory.getThreatDataStore();
        List<IThreatData> activeThreatList = threatDb.getActiveNetworkThreats();
        NetworkThreatData activeNetworkThreatData = activeThreatList.isEmpty() ? null :
                (NetworkThreatData) activeThreatList.get(0);

        boolean networkWasFree = false;
        SafeWifiThreatInfo safeWifiResolvedThreatInfo = null;

        if (hasAnomalousProperties) {
            // Only a targeted-MITM status with nothing pending goes through the config fetch; when
            // the fetch returns true the status is parked and the method returns, so no threat is
            // written and the listener is not called for this event.
            if (networkSecurityStatus.isTargetedMitm() && pendingMitmStatus == null) {
                // on the first targeted-Mitm detection, defer handling until the latest
                // device-config has been fetched
                LOGGER.warn("First targeted-Mitm detection. Fetching latest device-config");
                if (deviceConfigUpdater.fetchConfigFromServer()) {
                    pendingMitmStatus = networkSecurityStatus;
                    return;
                }
                // A failed fetch falls through and handles this status now, like any other
                // anomaly.
                LOGGER.warn("Device-config fetch failed. Will handle existing NetworkSecurityStatus.");
            }
            // Clearing here means the next first targeted-MITM detection will fetch config again.
            pendingMitmStatus = null;
            // Reread after the possible config fetch, so the branch below works on the store's
            // current active threat instead of the earlier snapshot.
            threatDb = threatDataStoreFactory.getThreatDataStore();
            activeThreatList = threatDb.getActiveNetworkThreats();
            NetworkThreatData threat = activeThreatList.isEmpty() ? null :
                    (NetworkThreatData) activeThreatList.get(0);
            boolean existingThreatReported = false;
            // StringUtils.equals is null-safe; a matching name means the device is still on the
            // threatened network, so only a metron report is sent and no new record is written.
            if (threat != null) {
                // existing ThreatCore record
                if (StringUtils.equals(networkName, threat.getName())) {
                    // in an existing threatened network
                    metronPublisher.assembleAndSendToMetron(threat.getThreatGuid(), networkSecurityStatus, true,
                         threat.getAssessmentId(), threat.getClientResponse(), threat.getPolicyVersion());
                    existingThreatReported = true;
                } else {
                    // not in a threatened network, but we have an active threat record
                    networkWasFree = true;
                    LOGGER.debug("Resolving network threat {}", threat.getThreatGuid());
                    // On a different network, every active network threat is resolved and
                    // reported, and a new one is recorded below for the current network;
                    // networkWasFree lets the final status carry the old threat as resolved.
                    threatDataStoreFactory.getThreatDataStore().resolveAllNetworkThreats();
                    // The threat flag passed here repeats the test from the top of the method, so
                    // it is true on this path.
                    metronPublisher.assembleAndSendToMetron(threat.getThreatGuid(), networkSecurityStatus,
                        !Collections.disjoint(networkSecurityStatus.getAnomalousProperties(), permissionsChecker.isGrantedApplicableLocationPermissionForNetwork() ?
                            locationAnomalyProperties : networkAnomalyProperties),
                        threat.getAssessmentId(), threat.getClientResponse(), threat.getPolicyVersion());
                }
            }

            // Reached when there was no active threat, or when the active threat belonged to
            // another network and was just resolved.
            if (!existingThreatReported) {
                // either because we were free before, or because we are under a new threatened WiFi
                String threatGuid = UUID.randomUUID().toString();
                Iso8601Date now = new Iso8601Date();

                LOGGER.debug("Writing threat to the db: {}", logUtils.getSanitizedNetworkName(networkName));
                // The assessment id, client response and policy version come from this provider
                // for both the record and the report.
                NetworkThreatAssessmentDetails mitmAssessmentDetails = threatAssessmentProvider.getMitmAssessmentDetails();
                String proxyConfiguration = networkSecurityStatus.getProxyAddress();
                String proxyType = networkSecurityStatus.getProxyProtocol();
                Integer proxyPort = networkSecurityStatus.getProxyPort();
                List<String> dnsEntries = networkSecurityStatus.getDnsIpAddresses();
                String vpnConfiguration = networkSecurityStatus.getVpnLocalAddress();
                String accessPointHostName = networkSecurityStatus.getAccessPointHostName();
                Boolean isConnected = networkSecurityStatus.isConnected();

                Boolean isProxyConfigured = networkSecurityStatus.isProxyConfigured();
                Boolean isVpnPresent = networkSecurityStatus.isVpnPresent();
                Long assessmentId = NetworkThreat.DEFAULT_ASSESSMENT_ID;
                int wifiId = networkSecurityStatus.getNetworkId();
                List<AnomalousProperties> anomalousProperties = networkSecurityStatus.getAnomalousProperties();
                List<Classification> classifications = new ArrayList<>();
                // Example: [WIFI_BSSID, HOST_CERTIFICATE] with permission gives [ROGUE_WIFI,
                // ACTIVE_MITM]; without permission only the certificate counts, giving
                // [ACTIVE_MITM]. If the permission answer matches the one in the threat test, at
                // least one classification is always added.
                if (permissionsChecker.isGrantedApplicableLocationPermissionForNetwork() &&
                        !Collections.disjoint(anomalousProperties, wifiAnomalyProperties)) {
                    classifications.add(Classification.ROGUE_WIFI);
                }
                if (!Collections.disjoint(anomalousProperties, networkAnomalyProperties)) {
                    classifications.add(Classification.ACTIVE_MITM);
                }
                NetworkType networkTechType = networkSecurityStatus.getNetworkType();
                // The record stores the client response as its string form, while the metron
                // report below passes the original object.
                NetworkThreat networkThreat = new NetworkThreat(threatGuid, networkType, networkName, wifiId,
                        now, classifications, mitmAssessmentDetails.getAssessmentId(), mitmAssessmentDetails.getClientResponse().toString(),
                        mitmAssessmentDetails.getPolicyVersion(), networkTechType, isVpnPresent, isConnected, isProxyConfigured, proxyConfiguration, proxyPort, proxyType,
                        dnsEntries, vpnConfiguration, accessPointHostName, networkSecurityStatus.getAnomalousProperties());
                // An empty or null URI means the insert failed; no metron report is sent for the
                // new threat then, but the listener is still notified below.
                String uriForThreat = threatDb.addOrUpdateNetworkThreat(networkThreat);

                if (StringUtils.isEmpty(uriForThreat)) {
                    LOGGER.error("Unable to insert network threat");
                } else {
                    // The record is read back by its URI, and the report is sent only if that read
                    // returns data.
                    IThreatData existingThreatData = threatDb.getThreatDataByUri(uriForThreat);
                    if (existingThreatData == null) {
                        LOGGER.warn("ILesThreatData was null, but we just got a valid uri");
                    } else {
                        LOGGER.debug("Sending threat to metron - threat type: {}, threatHits: {}", networkSecurityStatus.getAnomalousProperties(), networkSecurityStatus.getNetworkContext());
                        metronPublisher.assembleAndSendToMetron(threatGuid, networkSecurityStatus, !Collections.disjoint(networkSecurityStatus.getAnomalousProperties(), permissionsChecker.isGrantedApplicableLocationPermissionForNetwork() ?
                                locationAnomalyProperties : networkAnomalyProperties), mitmAssessmentDetails.getAssessmentId(), mitmAssessmentDetails.getClientResponse(), mitmAssessmentDetails.getPolicyVersion());
                    }
                }
            }
        } else {
            // The clean path also clears any parked targeted-MITM status.
            pendingMitmStatus = null;
            // Any active threat is resolved whatever its network name, because the current network
            // shows no counted anomaly.
            if (activeNetworkThreatData != null) {
                // no threat in new network, so resolve any existing network threats
                networkWasFree = true;
                LOGGER.debug("Resolving network threat {}", activeNetworkThreatData.getThreatGuid());
                threatDataStoreFactory.getThreatDataStore().resolveAllNetworkThreats();
                // The threat flag repeats the test from the top of the method, so it is false on
                // this path.
                metronPublisher.assembleAndSendToMetron(activeNetworkThreatData.getThreatGuid(), networkSecurityStatus,
                        !Collections.disjoint(networkSecurityStatus.getAnomalousProperties(), permissionsChecker.isGrantedApplicableLocationPermissionForNetwork() ?
                                locationAnomalyProperties : networkAnomalyProperties),
                        activeNetworkThreatData.getAssessmentId(), activeNetworkThreatData.getClientResponse(), activeNetworkThreatData.getPolicyVersion());
            }
        }
        // Describes the current network; this runs on both paths, after any store changes.
        SafeWifiNetworkInfo safeWifiNetworkInfo = buildNetworkInfo(networkName, networkSecurityStatus);

        // check if a new threat was created
        threatDb = threatDataStoreFactory.getThreatDataStore();
        // Reread after the writes above: the active threat is the newly created record, the
        // unchanged existing one, or none after resolution or a failed insert.
        activeThreatList = threatDb.getActiveNetworkThreats();
        NetworkThreatData currentThreatData = activeThreatList.isEmpty() ? null :
                (NetworkThreatData) activeThreatList.get(0);

        SafeWifiThreatInfo safeWifiActiveThreatInfo = null;
        if (currentThreatData != null) {
            // Active threat info carries neither network info nor a resolution time.
            safeWifiActiveThreatInfo = SafeWifiThreatInfo.builder()
                    .setGuid(currentThreatData.getThreatGuid())
                    .setDetectionTimestamp(currentThreatData.getDetectedAt().getTime())
                    .setResolutionTimestamp(null)
                    .setSafeWifiNetworkInfo(null)
                    .build();
        }

        // The resolved info is built from the snapshot taken at the start, so both the flag and
        // that snapshot must be set; when the snapshot was null, no resolved threat is reported
        // even if one was resolved. The resolution time is the current clock.
        if (networkWasFree && activeNetworkThreatData != null) {
            // Means that we had an active threat and it resolved
            SafeWifiNetworkInfo threatNetworkInfo = SafeWifiNetworkInfo.builder()
                    .setNetworkName(activeNetworkThreatData.getName())
                    .setConnected(false)
                    .build();
            safeWifiResolvedThreatInfo = SafeWifiThreatInfo.builder()
                    .setGuid(activeNetworkThreatData.getThreatGuid())
                    .setDetectionTimestamp(activeNetworkThreatData.getDetectedAt().getTime())
                    .setResolutionTimestamp(System.currentTimeMillis())
                    .setSafeWifiNetworkInfo(threatNetworkInfo)
                    .build();
        }

        // publish state-change to the SafeWifi listener
        SafeWifiStatus safeWifiStatus = SafeWifiStatus.builder()
                .setSafeWifiNetworkInfo(safeWifiNetworkInfo)
                .setActiveThreat(safeWifiActiveThreatInfo)
                .setResolvedThreat(safeWifiResolvedThreatInfo)
                .build();
        // Reached on every path except the parked targeted-MITM return.
        safeWifiListener.onNetworkProbeComplete(safeWifiStatus);
    }

    /**
     * Called when network disconnection is detected
     *
     * @param networkIdentity network-identifying information
     */
    @Override
    public void onNetworkDisconnected(@NonNull NetworkIdentity networkIdentity) {
        // Only the network name matters here; it is compared with the active threat's name.
        String networkName = networkIdentity.getNetworkName();

        LOGGER.debug("onNetworkDisconnected: {}", logUtils.getSanitizedNetworkName(networkName));

        IThreatDataStore threatDb = threatDataStoreFactory.getThreatDataStore();
        List<IThreatData> activeThreatList = threatDb.getActiveNetworkThreats();
        NetworkThreatData activeNetworkThreatData = activeThreatList.isEmpty() ? null :
                (NetworkThreatData) activeThreatList.get(0);

        // Only a disconnect from the network named in the active threat resolves it; any other
        // disconnect changes nothing and notifies no one.
        if (activeNetworkThreatData != null && StringUtils.equals(networkName, activeNetworkThreatData.getName())) {
            // A synthetic status with no probing results, no anomalies, a null context and
            // DISCONNECTED_FROM_WIFI, so the report's threat flag below is false.
            NetworkSecurityStatus networkSecurityStatus = new NetworkSecurityStatus(ProbingTrigger.NETWORK_CHANGED,
                Collections.<ProbingResult>emptyList(), Collections.<AnomalousProperties>emptyList(), (NetworkContext)null, -1, 0, false, WifiSecurityType.DISCONNECTED_FROM_WIFI);

            NetworkThreat.NetworkType networkType = networkIdentity.getNetworkType() == ConnectivityManager.TYPE_VPN ?
                    NetworkThreat.NetworkType.NETWORK_TYPE_VPN :
                    (networkIdentity.getNetworkType() == ConnectivityManager.TYPE_MOBILE ?
                            NetworkThreat.NetworkType.NETWORK_TYPE_MOBILE : NetworkThreat.NetworkType.NETWORK_TYPE_WIFI);

            LOGGER.debug("onNetworkDisconnect: Sending disconnect threat to metron: {}", activeNetworkThreatData.getThreatGuid());

            // Resolves every active network threat, not only the matching one.
            threatDataStoreFactory.getThreatDataStore().resolveAllNetworkThreats();

            metronPublisher.assembleAndSendToMetron(activeNetworkThreatData.getThreatGuid(), networkSecurityStatus,
                    !Collections.disjoint(networkSecurityStatus.getAnomalousProperties(), permissionsChecker.isGrantedApplicableLocationPermissionForNetwork() ?
                    locationAnomalyProperties : networkAnomalyProperties),
                    activeNetworkThreatData.getAssessmentId(), activeNetworkThreatData.getClientResponse(), activeNetworkThreatData.getPolicyVersion());

            // With the null context of the synthetic status, this reports the network as not
            // connected, with null BSSID, proxy, VPN, DNS and host name.
            SafeWifiNetworkInfo safeWifiNetworkInfo = buildNetworkInfo(networkName, networkSecurityStatus);
            SafeWifiNetworkInfo threatNetworkInfo = SafeWifiNetworkInfo.builder()
                    .setNetworkName(activeNetworkThreatData.getName())
                    .setConnected(false)
                    .build();
            SafeWifiThreatInfo safeWifiResolvedThreatInfo = SafeWifiThreatInfo.builder()
                    .setGuid(activeNetworkThreatData.getThreatGuid())
                    .setDetectionTimestamp(activeNetworkThreatData.getDetectedAt().getTime())
                    .setResolutionTimestamp(System.currentTimeMillis())
                    .setSafeWifiNetworkInfo(threatNetworkInfo)
                    .build();

            // publish state-change to the SafeWifi listener
            SafeWifiStatus safeWifiStatus = SafeWifiStatus.builder()
                    .setSafeWifiNetworkInfo(safeWifiNetworkInfo)
                    .setActiveThreat(null)
                    .setResolvedThreat(safeWifiResolvedThreatInfo)
                    .build();
            // Published with no active threat, since all were just resolved.
            safeWifiListener.onNetworkProbeComplete(safeWifiStatus);
        }
    }

    /**
     * A null context leaves the context-derived fields null and connected false; a present context
     * with a null connected field also gives false. Anomalies, network type and Wi-Fi security
     * type always come from the status itself.
     */
    @VisibleForTesting
    public static SafeWifiNetworkInfo buildNetworkInfo(@NonNull String networkName,
            @NonNull NetworkSecurityStatus networkSecurityStatus) {
        NetworkContext networkContext = networkSecurityStatus.getNetworkContext();
        return SafeWifiNetworkInfo.builder()
                .setNetworkName(networkName)
                .setAnomalousProperties(networkSecurityStatus.getAnomalousProperties())
                .setBssid(networkContext != null ? networkContext.wifi_bssid : null)
                .setNetworkType(networkSecurityStatus.getNetworkType())
                .setConnected(networkContext != null && networkContext.connected != null ? networkContext.connected : false)
                .setProxyConfiguration(networkContext != null ? networkContext.proxy_config : null)
                .setVpnConfiguration(networkContext != null ? networkContext.vpn_configuration : null)
                .setDnsIpAddresses(networkContext != null ? networkContext.dns_ip_address : null)
                .setAccessPointHostName(networkContext != null ? networkContext.access_point_hostname : null)
                .setWifiSecurityType(networkSecurityStatus.getWifiSecurityType())
                .build();

    }
}
