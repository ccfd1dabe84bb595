/*
 * Fetches policy data from an OTA REST service and hands downloaded policies to PolicyInstaller.
 * fetchLatestVersion asks the latestVersion endpoint for the newest policy number, while
 * downloadPolicy uses a version's decimal value as the request path. Both go through
 * sendGetRequest, which turns transport, rate-limit and unexpected-status failures into
 * IOException. The last check time, last reported version, download time and a success flag live
 * in a private SharedPreferences file that clearPreferences wipes.
 */
package com.peltara.policymanager.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.commonsecurity.runtime.RuntimeConfig;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.PolicyManagerProvider;
import com.peltara.policymanager.PolicyUpdateStatusListener;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.RetryPolicy;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyDownloader {

    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final Logger LOG = LoggerFactory.getLogger(PolicyDownloader.class);
    public final PolicyInstaller installer;
    public final RuntimeConfig runtimeConfig;
    public final SharedPreferences preferences;
    public final PolicyManagerProvider policyManagerProvider;
    public final NetworkChecker networkChecker;
    public final LookoutRestClientFactory restClientFactory;
    public final String otaServiceName;
    public final SystemWrapper systemWrapper;
    public final ListenerRegistry listenerRegistry;
    /**
     * Keys in the PolicyDownloader preferences file: times come from systemWrapper in
     * milliseconds, LAST_LATEST_VERSION holds the server's last answer, and SUCCESS marks a
     * completed download.
     */
    static final String LAST_VERSION_CHECK = "last_version_check";
    static final String LAST_LATEST_VERSION = "last_latest_version";
    static final String SUCCESS = "success";
    private static final String LAST_DOWNLOADED_TIME = "last_downloaded_time";
    private static final String LATEST_VERSION_ENDPOINT = "latestVersion";

    @Inject
    public PolicyDownloader(Context context) {
        // Resolves collaborators from the Components registry, shares the PolicyInstaller
        // singleton, and opens the preferences file with mode 0, which is private to the app.
        this(
            new NetworkChecker(context),
            PolicyInstaller.getInstance(),
            Components.from(PolicyManagerComponent.class).policyManagerProvider(),
            Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
            Components.from(CommonSecurityComponent.class).runtimeConfig(),
            context.getSharedPreferences("PolicyDownloader", 0),
            new SystemWrapper(),
            Components.from(PolicyManagerComponent.class).policyDownloaderOtaServiceName(),
            new ListenerRegistry());
    }

    public PolicyDownloader(NetworkChecker networkChecker,
                     PolicyInstaller installer,
                     PolicyManagerProvider policyManagerProvider,
                     LookoutRestClientFactory lookoutRestClientFactory,
                     RuntimeConfig runtimeConfig,
                     SharedPreferences preferences,
                     SystemWrapper systemWrapper,
                     String otaServiceName,
                     ListenerRegistry listenerRegistry) {
        this.networkChecker = networkChecker;
        this.installer = installer;
        this.policyManagerProvider = policyManagerProvider;
        this.restClientFactory = lookoutRestClientFactory;
        this.runtimeConfig = runtimeConfig;
        this.preferences = preferences;
        this.systemWrapper = systemWrapper;
        this.otaServiceName = otaServiceName;
        this.listenerRegistry = listenerRegistry;
    }

    public final void clearPreferences() {
        // Removes every key in this file, including the check times and the success flag; apply()
        // commits asynchronously.
        preferences.edit().clear().apply();
    }

    /**
     * Expects a body such as {"latest": 42}, which returns 42. A missing or non-numeric field
     * throws JSONException before any preference is written, so earlier stored values survive a
     * bad response.
     */
    public final long fetchLatestVersion(long latestInstalledVersion) throws IOException, JSONException {
        LookoutRestResponse response = sendGetRequest(LATEST_VERSION_ENDPOINT);

        String response_str = new String(response.getBody());
        JSONObject json_body = new JSONObject(response_str);
        long latest_version = json_body.getLong("latest");
        // set shared preference to remember the last version check time!
        preferences.edit().putLong(LAST_VERSION_CHECK, systemWrapper.currentTimeMillis()).apply();
        preferences.edit().putLong(LAST_LATEST_VERSION, latest_version).apply();
        return latest_version;
    }

    /**
     * Errors from sendGetRequest and savePolicy reach the caller as IOException. A truncated body
     * throws before anything is stored or installed.
     */
    public final void downloadPolicy(long oldPolicyVersion, long newPolicyVersion) throws IOException {
        LookoutRestResponse response = sendGetRequest(String.valueOf(newPolicyVersion));
        byte[] body = response.getBody();

        // Checked only when the server sends Content-Length: a header of 2048 with a 2000-byte
        // body throws, while a missing header skips the check.
        String contentLengthString = response.getHeaders().get("Content-Length");
        if (contentLengthString != null) {
            long contentLength = Long.parseLong(contentLengthString);
            if (contentLength != body.length) {

                LOG.error("[policy-manager] Content-Length ({}) does not match response body length ({})",
                    contentLength, body.length);
                throw new IOException("Downloaded policy file is truncated");
            }
        }
        // set shared pref to updated downloaded date time
        preferences.edit().putLong(LAST_DOWNLOADED_TIME, systemWrapper.currentTimeMillis()).apply();
        // mark the download as successful
        preferences.edit().putBoolean(SUCCESS, true).apply();
        // savePolicy loads the bytes before replacing Policy.FLX and notifies listeners itself on
        // success, so only the failure notice is sent here. The time and SUCCESS flag above are
        // set before this call, so they describe the download, not the install.
        if (installer.savePolicy(body)) {
            LOG.info("[policy-manager] OTA policy version " + newPolicyVersion + " installed.");
        } else {
            LOG.error("[policy-manager] OTA policy version " + newPolicyVersion + " failed to install.");
            // Uses the static ListenerRegistry.listeners collection, the same one PolicyInstaller
            // notifies after a refreshing load.
            for (PolicyUpdateStatusListener listener : ListenerRegistry.listeners) {
                listener.a();
            }
        }
    }

    /**
     * Builds a GET to the service named otaServiceName with the given relative path and a new
     * RetryPolicy. A null response, LookoutRestException and RateLimitException all surface as
     * IOException, the latter two with the cause attached.
     */
    public final LookoutRestResponse sendGetRequest(String path) throws IOException {
        LOG.debug("[policy-manager] downloading policy version with path {}", path);

        LookoutRestRequest req = new LookoutRestRequest.GetRequestBuilder(this.otaServiceName)
            .path(path)
            .retryPolicy(new RetryPolicy())
            .build();

        LookoutRestResponse response;
        try {
            response = restClientFactory.getRestClient().dispatchRequest(req);
            if (response == null) {
                LOG.error("[policy-manager] response was null");
                throw new IOException("Policy download response was null");
            }
        } catch (final LookoutRestException ex) {
            LOG.error(
                "[policy-manager] Unable to perform policy download request due to LookoutRestException", ex);
            throw new IOException("Unable to perform policy download request", ex);
        } catch (RateLimitException ex) {
            LOG.error(
                "[policy-manager] Unable to perform policy download request due to RateLimitException",
                ex);
            throw new IOException("Server rejected policy download request due to rate limiting or load shedding",
                ex);
        }

        int httpStatus = response.getHttpStatusCode();
        // Only 200 and 304 pass; any other code, such as 404, throws with the status in the
        // message.
        if (httpStatus != HttpURLConnection.HTTP_OK && httpStatus != HttpURLConnection.HTTP_NOT_MODIFIED) {
            throw new IOException("[policy-manager] Policy download response returned unexpected status code: " + httpStatus);
        }
        return response;
    }
}
