package com.peltara.appssecurity.android.security;

import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.android.scan.ScannableManifest;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.commonplatform.Components;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.scan.IScanContext;
import com.peltara.scan.ScannerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The cloud scan (app intel): the manifest's apps (uri, hash, package, indexed by request id) go
 * to the "app_intel" service, whose per-app answers become the apps' stored assessments.
 */
public class NetworkScanner {
    public static final String SERVICE_NAME = "app_intel";

    public void scan(IScanContext context, ScannableManifest manifest) throws ScannerException {
        try {
            JSONArray apps = new JSONArray();
            List<ResourceData> resourcesData = manifest.getResourcesData();
            for (int i = 0; i < resourcesData.size(); i++) {
                ResourceData resourceData = resourcesData.get(i);
                apps.put(new JSONObject().put("request_id", i).put("uri", resourceData.getUri())
                        .put("hash", resourceData.getFileHash())
                        .put("package", URIUtils.getPathOfUri(resourceData.getUri())));
            }
            LookoutRestRequest request = new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.POST, ContentType.JSON)
                    .body(new JSONObject().put("apps", apps).toString().getBytes(LookoutCharsets.UTF_8))
                    .setShouldCache(false)
                    .build();
            LookoutRestResponse response = Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory()
                    .getRestClient().dispatchRequest(request);
            if (response.getHttpStatusCode() != 200) {
                throw new ScannerException("Cloud scan answered " + response.getHttpStatusCode());
            }
            manifest.setResourcesData(new JSONArray(new String(response.getBody(), LookoutCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new ScannerException(e);
        } catch (ScannerException e) {
            throw e;
        } catch (Exception e) {
            throw new ScannerException("Cloud scan failed", e);
        }
    }
}
