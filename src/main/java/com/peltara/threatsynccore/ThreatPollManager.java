package com.peltara.threatsynccore;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.ThreatLoader;
import com.peltara.threatsynccore.synchronizer.ThreatSynchronizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Polls the threat sync service for the device's threat records (GET {threat_sync}/v1/threats,
 * JSON {"threats": [L4eThreat…]}) and runs every synchronizer over them and the device's threats
 * as ThreatLoader lists them. lastExecutionTime is when the last poll started.
 */
public class ThreatPollManager {
    public static final String SERVICE_NAME = "threat_sync";
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatPollManager.class);

    public final LookoutRestClientFactory restClientFactory;
    public final ThreatLoader threatLoader;
    public final List<ThreatSynchronizer<?>> synchronizers;
    private volatile long lastExecutionTime;

    public ThreatPollManager(LookoutRestClientFactory restClientFactory, ThreatLoader threatLoader,
                             List<ThreatSynchronizer<?>> synchronizers) {
        this.restClientFactory = restClientFactory;
        this.threatLoader = threatLoader;
        this.synchronizers = synchronizers;
    }

    public long getLastExecutionTime() {
        return lastExecutionTime;
    }

    /**
     * Fetches the server's threats and syncs them; a failed fetch only logs. Must run off the main
     * thread.
     */
    public synchronized void fetchLatestMicropushCommands() {
        lastExecutionTime = System.currentTimeMillis();
        List<L4eThreat> remoteThreats;
        try {
            LookoutRestResponse response = restClientFactory.getRestClient().dispatchRequest(
                    new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.GET, ContentType.JSON)
                            .path("/v1/threats").build());
            if (response.getHttpStatusCode() != 200) {
                LOGGER.warn("Threat poll answered {}", response.getHttpStatusCode());
                return;
            }
            ThreatFeed feed = new Gson().fromJson(new String(response.getBody(), StandardCharsets.UTF_8), ThreatFeed.class);
            remoteThreats = feed == null || feed.threats == null ? new ArrayList<>() : feed.threats;
        } catch (LookoutRestException | RateLimitException | JsonParseException e) {
            LOGGER.warn("Threat poll failed", e);
            return;
        }
        sync(remoteThreats);
    }

    private void sync(List<L4eThreat> remoteThreats) {
        IThreatData.ThreatDataLists lists = threatLoader.getAllThreats();
        List<IThreatData> active = lists.getActiveThreats();
        List<IThreatData> resolved = lists.getResolvedThreats();
        // a network monitor threat without a detection time is listed as null
        active.removeIf(Objects::isNull);
        resolved.removeIf(Objects::isNull);
        List<IThreatData> local = new ArrayList<>(active);
        local.addAll(threatLoader.getAllUserIgnoredThreats());
        local.addAll(resolved);
        for (ThreatSynchronizer<?> synchronizer : synchronizers) {
            List<L4eThreat> remote = new ArrayList<>();
            for (L4eThreat threat : remoteThreats) {
                if (synchronizer.matchesRemoteThreat(threat)) {
                    remote.add(threat);
                }
            }
            for (IThreatData threat : active) {
                if (synchronizer.matchesLocalThreat(threat)) {
                    synchronizer.syncOpenThreat(threat, remoteOf(threat, remote));
                }
            }
            for (IThreatData threat : resolved) {
                if (synchronizer.matchesLocalThreat(threat)) {
                    synchronizer.syncResolvedThreat(threat, remoteOf(threat, remote));
                }
            }
            for (L4eThreat threat : remote) {
                IThreatData match = null;
                for (IThreatData candidate : local) {
                    if (synchronizer.matchesLocalThreat(candidate)
                            && Objects.equals(candidate.getThreatGuid(), threat.getThreatGuid())) {
                        match = candidate;
                        break;
                    }
                }
                synchronizer.syncRemoteThreat(match, threat);
            }
        }
    }

    private static L4eThreat remoteOf(IThreatData threat, List<L4eThreat> remote) {
        for (L4eThreat candidate : remote) {
            if (threat.getThreatGuid() != null && threat.getThreatGuid().equals(candidate.getThreatGuid())) {
                return candidate;
            }
        }
        return null;
    }

    private static final class ThreatFeed {
        List<L4eThreat> threats;
    }
}
