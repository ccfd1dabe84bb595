/*
 * Fetches the device configuration from the "deviceconfig" REST endpoint, either as a scheduled
 * task through onRunTask or by a direct call, and must not run on the main thread. The HTTP
 * outcome is first reduced to a FetchResult: retry, no content, failure, or OK with a parsed
 * payload. An OK payload is compared with the saved metadata. If it differs, each config entry is
 * saved either to the matching registered config or to a new persisted store, and the new metadata
 * is saved. Only a run that ends in success marks the status store and fires the success callback.
 */
package com.peltara.deviceconfig.internal;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.deviceconfig.DeviceConfigComponent;
import com.peltara.deviceconfig.DeviceConfigPayload;
import com.peltara.deviceconfig.DeviceConfigUpdateSuccessCallback;
import com.peltara.deviceconfig.DeviceConfigUpdater;
import com.peltara.deviceconfig.internal.FetchResult.FetchStatus;
import com.peltara.deviceconfig.model.BaseDeviceConfig;
import com.peltara.deviceconfig.model.DeviceConfigContext;
import com.peltara.deviceconfig.model.MetaDataConfig;
import com.peltara.deviceconfig.model.PersistedDeviceConfig;
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore;
import com.peltara.deviceconfig.persistence.DeviceConfigStatusStoreImpl;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClient;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.RetryPolicy;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation for getting the latest device configuration from the server via Lookout rest.
 */
@NotThreadSafe
public final class DeviceConfigUpdaterImpl implements TaskExecutor, DeviceConfigUpdater {

    private static final Logger logger = LoggerFactory.getLogger(DeviceConfigUpdaterImpl.class);

    private final Context context;
    private final DeviceConfigDependencies dependencies;
    /**
     * Registered configs indexed by their own key; payload entries are looked up here, and keys
     * not found get a persisted store instead.
     */
    private final HashMap<String, BaseDeviceConfig<?>> configsByKey;
    private final MetaDataConfig metaDataConfig;
    private final DeviceConfigContext configContext;
    private final DeviceConfigUpdateSuccessCallback updateSuccessCallback;
    private final DeviceConfigStatusStoreImpl statusStore;

    /**
     * Initialize this class
     */
    public DeviceConfigUpdaterImpl() {
        // Resolves the Android context, config set and success callback from the component
        // registry, and creates fresh metadata, context and status store objects.
        this(Components.from(AndroidComponent.class).context(), new DeviceConfigDependencies(),
                Components.from(DeviceConfigComponent.class).deviceConfigs(),
                new MetaDataConfig(), new DeviceConfigContext(),
                Components.from(DeviceConfigComponent.class).deviceConfigUpdateSuccessCallback(),
                new DeviceConfigStatusStoreImpl(Components.from(AndroidComponent.class).context()));
    }

    /**
     * @param context           android context
     * @param deviceConfigs     device configs components to be updated
     * @param metaDataConfig    meta data configuration
     * @param configContext     device config context
     * @param updateSuccessCallback callback runner for successful updates
     */
    public DeviceConfigUpdaterImpl(Context context, DeviceConfigDependencies dependencies,
                                   Set<BaseDeviceConfig<?>> deviceConfigs,
                                   MetaDataConfig metaDataConfig,
                                   DeviceConfigContext configContext,
                                   DeviceConfigUpdateSuccessCallback updateSuccessCallback,
                                   DeviceConfigStatusStoreImpl statusStore) {
        this.context = context;
        this.dependencies = dependencies;
        this.metaDataConfig = metaDataConfig;
        this.configContext = configContext;
        this.configsByKey = new HashMap<>();
        this.updateSuccessCallback = updateSuccessCallback;
        this.statusStore = statusStore;
        // If two configs report the same key, the one iterated later replaces the earlier one in
        // the map.
        for (BaseDeviceConfig<?> config : deviceConfigs) {
            this.configsByKey.put(config.getKey(), config);
        }
    }

    @Override
    public ExecutionResult onRunTask(ExecutionParams executionParams) {
        logger.debug("Checking metadata for configuration changes/update");
        // Maps the boolean fetch outcome onto the scheduler's success or failure result.
        return fetchConfigFromServer() ?
                ExecutionResult.RESULT_SUCCESS : ExecutionResult.RESULT_FAILURE;
    }

    @Override
    public ExecutionResult onTaskConditionChanged(ExecutionParams executionParams) {
        return null;
    }

    /**
     * Fetches the device config information from the backend and stores it.
     * @return true if the device config fetched is successful, false otherwise.
     */
    @Override
    public boolean fetchConfigFromServer() {
        // Called before any network work, so a call on the main thread stops here.
        dependencies.threadUtils.throwExceptionIfOnMainThread();
        FetchResult fetchResult = null;
        LookoutRestClient restClient = dependencies.restClientFactory.getRestClient();
        LookoutRestRequest.Builder restRequestBuilder = new LookoutRestRequest
                .Builder("deviceconfig", HttpMethod.GET, ContentType.JSON);
        // Caching is off and the client makes no retries of its own, so every call makes one fresh
        // request whose failure is reported by the return value.
        LookoutRestRequest request = restRequestBuilder.setShouldCache(false)
                .retryPolicy(RetryPolicy.NO_RETRY).build();
        LookoutRestResponse lookoutRestResponse = null;

        try {
            lookoutRestResponse = restClient.dispatchRequest(request);
        } catch (LookoutRestException ex) {
            DeviceConfigDependencies.logger.warn("Unable to poll device config endpoint", ex);
            // Setting a FAILURE result here makes the status-code checks below skip this run.
            fetchResult = new FetchResult(FetchStatus.FAILURE, null,
                    "Could not poll device config endpoint " + ex
                            + (ex.getCause() != null ? ex.getCause().getMessage() : ""));
        } catch (RateLimitException ex) {
            // A rate-limit error leaves both the result and the response null, so the
            // null-response check below turns it into a RETRY.
            DeviceConfigDependencies.logger.warn("Rate limit exception when polling device config endpoint", ex);
        }
        if (fetchResult == null) {
            // A missing response or any status from 500 to 599, such as 503, gives RETRY.
            if (lookoutRestResponse == null
                    || (lookoutRestResponse.getHttpStatusCode() >= 500
                    && lookoutRestResponse.getHttpStatusCode() < 600)) {
                // For 5xx or rate limit exception, schedule a retry
                fetchResult = new FetchResult(FetchStatus.RETRY, null, null);
            } else if (lookoutRestResponse.getHttpStatusCode() == 204) {
                //No content nothing to update
                fetchResult = new FetchResult(FetchStatus.OK_NO_CONTENT, null, null);
            } else if (!isSuccess(lookoutRestResponse.getHttpStatusCode(), lookoutRestResponse.getBody())) {
                String errorMessage = "Status code: " + lookoutRestResponse.getHttpStatusCode()
                        + " and body is " + (lookoutRestResponse.getBody() != null ? "not null" : "null");
                DeviceConfigDependencies.logger.warn("Fetching device config failure: " + errorMessage);
                fetchResult = new FetchResult(FetchStatus.FAILURE, null, errorMessage);
            } else {
                DeviceConfigPayload payload;
                // Parses the body into a DeviceConfigPayload; a parse error becomes a FAILURE
                // carrying the exception text.
                ObjectReader reader = dependencies.objectMapper.readerFor(DeviceConfigPayload.class);
                try {
                    payload = reader.readValue(lookoutRestResponse.getBody());
                    DeviceConfigDependencies.logger.debug("Device config response {}", payload.getConfigs());
                    fetchResult = new FetchResult(FetchStatus.OK, payload, null);
                } catch (IOException ex) {
                    DeviceConfigDependencies.logger.error("Unable to deserialize device config json ", ex);
                    fetchResult = new FetchResult(FetchStatus.FAILURE, null, "Unable to deserialize json " + ex);
                }
            }
        }

        // RETRY, FAILURE_TIMEOUT and FAILURE only log and leave this false, so the method returns
        // false without touching the status store or the callback.
        boolean success = false;
        if (fetchResult.status == FetchStatus.RETRY) {
            logger.warn("Scheduling device config fetch retry");
        } else if (fetchResult.status == FetchStatus.FAILURE_TIMEOUT) {
            logger.warn("Timeout when trying to fetch device config");
        } else if (fetchResult.status == FetchStatus.FAILURE) {
            logger.error("Unable to fetch device config data or retry, reason is ("
                    + fetchResult.message + ")");
        } else if (fetchResult.status == FetchStatus.OK_NO_CONTENT) {
            logger.debug("No device config to update, 204 response");
            //no content means that there is no update necessary so report success
            return true;
        } else if (fetchResult.payload == null) {
            // Should never get here
            logger.error("Received a successful result but config was null");
            return true;
        } else {
            int currentVersion = fetchResult.payload.getVersion();
            int currentClientVersion = Components.from(AndroidCommonsComponent.class).buildConfigWrapper().getVersionCode();
            int numDeviceConfigs = fetchResult.payload.getConfigs().size();
            MetaDataConfig.MetaDataModel model = this.metaDataConfig.getModel();

            // Any one difference triggers a rewrite; for example, saved metadata of (version 5, 3
            // configs, client 120) and a payload with version 5 and 3 configs rewrites once the
            // app's version code becomes 121.
            if (((currentVersion != model.getVersion()) ||
                    (numDeviceConfigs != model.getNumConfigs()) ||
                    (currentClientVersion != model.getClientVersion()))) {

                Map<String, JsonNode> payloadConfigs = fetchResult.payload.getConfigs();
                // An empty config map writes no configs, but the metadata is still saved so the
                // same payload is not compared again on the next run.
                if (payloadConfigs.isEmpty()) {
                    logger.debug("No device configs to update");
                    // The model records 0 configs, which matches the empty payload's size, so the
                    // same payload is treated as unchanged next time.
                    model = new MetaDataConfig.MetaDataModel(currentVersion, currentClientVersion, 0);
                    if (!this.metaDataConfig.saveModel(model)) {
                        logger.error("Unable to save new model (" + model + ")");
                    } else {
                        success = true;
                    }
                } else {
                    int numUpdatedConfigs = 0;
                    // Initializes the data store layer with the context before any per-key store
                    // is created in the loop.
                    DeviceConfigDataStore.initialize(context);

                    for (Map.Entry<String, JsonNode> config : payloadConfigs.entrySet()) {
                        String deviceConfigKey = config.getKey();
                        BaseDeviceConfig deviceConfig = configsByKey.get(deviceConfigKey);
                        if (deviceConfig == null) {
                            // Unknown key: persist it in its own data store
                            DeviceConfigDataStore store = new DeviceConfigDataStore<>(deviceConfigKey,
                                    PersistedDeviceConfig.ConfigModel.class, configContext.context);
                            // Wraps the unknown key in a PersistedDeviceConfig so it is saved the
                            // same way as a registered config.
                            deviceConfig = new PersistedDeviceConfig(store, deviceConfigKey);
                        }
                        // Only successful saves are counted; if 1 of 4 saves fails, 3 is stored,
                        // and on the next run 4 differs from 3, so the whole payload is written
                        // again.
                        if (deviceConfig.saveConfig(config.getValue())) {
                            numUpdatedConfigs++;
                        } else {
                            logger.error("Unable to save config for " + deviceConfigKey);
                        }
                    }
                    model = new MetaDataConfig.MetaDataModel(currentVersion, currentClientVersion, numUpdatedConfigs);
                    // Success depends only on saving the metadata model; failed individual config
                    // saves do not make the run fail.
                    if (!this.metaDataConfig.saveModel(model)) {
                        logger.error("Unable to save new model (" + model + ")");
                    } else {
                        success = true;
                    }
                }
            } else {
                logger.debug("No config changes detected");
                // An unchanged payload still counts as success, so the status store is marked and
                // the callback fires without anything being written.
                success = true;
            }
        }
        if (success) {
            // The status store is marked before the callback runs, and only on a success reached
            // through the payload comparison.
            statusStore.setDeviceConfigUpdated();
            this.updateSuccessCallback.onDeviceConfigUpdateSuccess();
        }
        return success;
    }

    /**
     * Accepts statuses from 200 to 299 inclusive, and only with a non-null body.
     */
    private static boolean isSuccess(int statusCode, Object body) {
        return statusCode >= 200
                && statusCode < 300
                && (body != null);
    }

}
