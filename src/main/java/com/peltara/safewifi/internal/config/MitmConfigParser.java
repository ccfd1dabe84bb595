/*
 * Turns a JSON config document into a versioned MITM-detection config: a top-level "endpoints"
 * array is read entry by entry and sorted by its "scheme" field into HTTP probe endpoints, HTTPS
 * probe endpoints, and rogue Wi-Fi prefix lists. The lists are gathered first and only then
 * wrapped into the config objects, together with the top-level "version" and "ttl" values. Any
 * missing required key or wrong type makes org.json throw a JSONException, which the caller must
 * handle.
 */
package com.peltara.safewifi.internal.config;

import com.peltara.networksecurity.deviceconfig.HttpEndpoint;
import com.peltara.networksecurity.deviceconfig.HttpsEndpoint;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.RogueWifiConfig;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MitmConfigParser {
    public final Logger logger = LoggerFactory.getLogger(MitmConfigParser.class);

    @Inject
    public MitmConfigParser() {
    }

    /**
     * Throws JSONException if the text is not a JSON object or lacks "endpoints"; entries whose
     * scheme is none of "https", "http" or "rogue_wifi" are skipped without error.
     */
    public final VersionedMitmConfig parse(String str) throws JSONException {
        this.logger.getClass();
        JSONObject jSONObject = new JSONObject(str);
        JSONArray jSONArray = jSONObject.getJSONArray("endpoints");
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        ArrayList arrayList5 = new ArrayList();
        for (int i10 = 0; i10 < jSONArray.length(); i10++) {
            JSONObject jSONObject2 = jSONArray.getJSONObject(i10);
            String string2 = jSONObject2.getString("scheme");
            if ("https".equals(string2)) {
                String string3 = jSONObject2.getString("url");
                arrayList5.add(new HttpsEndpoint("https://" + string3, getStringList(jSONObject2, "hashes"), getStringList(jSONObject2, "tls_version"), getStringList(jSONObject2.getJSONObject("tls_cipher_suite"), "android_cipher_suite")));
            } else if ("http".equals(string2)) {
                String string4 = jSONObject2.getString("url");
                String string5 = jSONObject2.getString("content_hash");
                ArrayList httpsUrls = getStringList(jSONObject2, "https_urls");
                arrayList.add(new HttpEndpoint("http://" + string4, string5, null, httpsUrls));
            } else if ("rogue_wifi".equals(string2)) {
                // Prefixes from every rogue_wifi entry are merged into one list per kind, so two
                // such entries yield one combined RogueWifiConfig.
                arrayList4.addAll(getStringList(jSONObject2, "bssid_prefixes"));
                arrayList3.addAll(getStringList(jSONObject2, "ssid_prefixes"));
                arrayList2.addAll(getStringList(jSONObject2, "hostname_prefixes"));
            }
        }
        // Missing keys fall back to version "0" and a TTL of 86400 seconds (one day).
        String strOptString = jSONObject.optString("version", "0");
        MitmConfig mitmConfig = new MitmConfig(true, arrayList, arrayList5, null, new RogueWifiConfig(arrayList4, arrayList3, arrayList2, true), null, null);
        int iOptInt = jSONObject.optInt("ttl", 86400);
        return new VersionedMitmConfig(strOptString, mitmConfig, iOptInt);
    }

    /**
     * Copies the array under the given key into a list sized to it; throws JSONException when the
     * key is absent or its value is not an array.
     */
    public static ArrayList getStringList(JSONObject jSONObject, String str) throws JSONException {
        JSONArray jSONArray = jSONObject.getJSONArray(str);
        ArrayList arrayList = new ArrayList(jSONArray.length());
        for (int i10 = 0; i10 < jSONArray.length(); i10++) {
            arrayList.add(jSONArray.getString(i10));
        }
        return arrayList;
    }
}
