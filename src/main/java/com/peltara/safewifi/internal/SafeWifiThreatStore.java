package com.peltara.safewifi.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.peltara.androidcommons.util.WifiSecurityType;
import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.bluffdale.enums.NetworkType;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.security.NetworkContext;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.squareup.wire.Wire;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The one active MITM threat of SafeWifi, kept in preferences ("safe_wifi_threat").
 */
public final class SafeWifiThreatStore {
    public static final Logger LOG = LoggerFactory.getLogger(SafeWifiThreatStore.class);
    public static final String KEY = "active_threat";

    public static final class ThreatRecord {
        public final String networkName;
        public final String guid;
        public final Long assessmentId;
        public final Response clientResponse;
        public final Long policyVersion;
        public final long detectionTimestamp;
        public final NetworkType networkType;
        public final NetworkContext networkContext;
        public final List<AnomalousProperties> anomalousProperties;
        public final WifiSecurityType wifiSecurityType;

        public ThreatRecord(String networkName, String guid, Long assessmentId, Response clientResponse,
                Long policyVersion, long detectionTimestamp, NetworkType networkType, NetworkContext networkContext,
                List<AnomalousProperties> anomalousProperties, WifiSecurityType wifiSecurityType) {
            this.networkName = networkName;
            this.guid = guid;
            this.assessmentId = assessmentId;
            this.clientResponse = clientResponse;
            this.policyVersion = policyVersion;
            this.detectionTimestamp = detectionTimestamp;
            this.networkType = networkType;
            this.networkContext = networkContext;
            this.anomalousProperties = anomalousProperties;
            this.wifiSecurityType = wifiSecurityType;
        }
    }

    public final SharedPreferences preferences;

    public SafeWifiThreatStore(Context context) {
        this.preferences = context.getSharedPreferences("safe_wifi_threat", Context.MODE_PRIVATE);
    }

    public synchronized ThreatRecord getActiveThreat() {
        String json = preferences.getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            List<AnomalousProperties> anomalies = new ArrayList<>();
            JSONArray array = o.getJSONArray("anomalies");
            for (int i = 0; i < array.length(); i++) {
                anomalies.add(AnomalousProperties.valueOf(array.getString(i)));
            }
            NetworkContext networkContext = o.has("context")
                    ? new Wire().parseFrom(Base64.decode(o.getString("context"), Base64.NO_WRAP), NetworkContext.class)
                    : null;
            return new ThreatRecord(o.optString("network", null), o.getString("guid"),
                    o.has("assessment") ? o.getLong("assessment") : null,
                    o.has("response") ? Response.valueOf(o.getString("response")) : null,
                    o.has("policy") ? o.getLong("policy") : null, o.getLong("detected"),
                    o.has("type") ? NetworkType.valueOf(o.getString("type")) : null, networkContext, anomalies,
                    o.has("security") ? WifiSecurityType.valueOf(o.getString("security")) : null);
        } catch (JSONException | IOException | IllegalArgumentException e) {
            LOG.error("Network Security [safe-wifi] unreadable stored threat", e);
            return null;
        }
    }

    public synchronized void saveThreat(ThreatRecord threat) {
        try {
            JSONObject o = new JSONObject();
            o.put("network", threat.networkName);
            o.put("guid", threat.guid);
            o.put("assessment", threat.assessmentId);
            o.put("response", threat.clientResponse != null ? threat.clientResponse.name() : null);
            o.put("policy", threat.policyVersion);
            o.put("detected", threat.detectionTimestamp);
            o.put("type", threat.networkType != null ? threat.networkType.name() : null);
            if (threat.networkContext != null) {
                o.put("context", Base64.encodeToString(threat.networkContext.toByteArray(), Base64.NO_WRAP));
            }
            JSONArray anomalies = new JSONArray();
            for (AnomalousProperties property : threat.anomalousProperties) {
                anomalies.put(property.name());
            }
            o.put("anomalies", anomalies);
            o.put("security", threat.wifiSecurityType != null ? threat.wifiSecurityType.name() : null);
            preferences.edit().putString(KEY, o.toString()).commit();
        } catch (JSONException e) {
            LOG.error("Network Security [safe-wifi] threat not stored", e);
        }
    }

    public synchronized void clearThreat() {
        preferences.edit().remove(KEY).commit();
    }
}
