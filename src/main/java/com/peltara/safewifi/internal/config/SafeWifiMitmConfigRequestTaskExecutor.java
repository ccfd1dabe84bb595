/*
 * Downloads the MITM config in a periodic background task and keeps the shared MitmConfigStore
 * current. initialize loads any saved config and schedules the periodic update task, using the
 * config's TTL as the period. When the task runs, onRunTask fetches the config over REST and hands
 * it to the store. Only when the store reports a changed config does it notify the one-shot
 * download listener, request new network probing and reschedule with the possibly new TTL. Network
 * or rate-limit errors report failure to the scheduler. Unchanged or unparsable downloads count as
 * success.
 */
package com.peltara.safewifi.internal.config;

import android.content.Context;

import com.peltara.acron.scheduler.AcronComponent;
import com.peltara.acron.scheduler.ExecutionParams;
import com.peltara.acron.scheduler.ExecutionResult;
import com.peltara.acron.scheduler.TaskExecutor;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.TaskSchedulerAccessor;
import com.peltara.acron.scheduler.internal.TaskInfoBuildWrapper;
import com.peltara.acron.scheduler.provider.TaskExecutorProviderComponent;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.LookoutException;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.commonplatform.Components;
import com.peltara.networksecurity.NetworkSecurity;
import com.peltara.networksecurity.NetworkSecurityFactory;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.RetryPolicy;
import com.peltara.restclient.rate.RateLimitException;
import com.peltara.safewifi.internal.SafeWifiMitmConfigDownloadListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import javax.inject.Inject;

import org.json.JSONException;

public class SafeWifiMitmConfigRequestTaskExecutor implements TaskExecutor {
    /**
     * Shared by every fetch; built once in the static initializer.
     */
    public static final RetryPolicy SUGGESTED_MITM_CONFIG_RETRY_POLICY;
    /**
     * Static, so a listener set through any instance is seen by whichever instance runs the task,
     * and it fires at most once before being cleared.
     */
    public static SafeWifiMitmConfigDownloadListener downloadListener;
    public final MitmConfigStore configStore;
    public final Logger logger;
    public final NetworkSecurity networkSecurity;
    public final LookoutRestClientFactory restClientFactory;
    public final TaskInfoBuildWrapper taskInfoBuildWrapper;
    public final TaskSchedulerAccessor taskSchedulerAccessor;

    /**
     * The scheduler creates executors through this factory, which resolves the executor from the
     * provider component by class, so the constructor injected for it is used.
     */
    public static class ExecutorFactory implements TaskExecutorFactory {
        @Override // com.peltara.acron.scheduler.TaskExecutorFactory
        public TaskExecutor createTaskExecutor(Context context) {
            return ((TaskExecutorProviderComponent) Components.from(TaskExecutorProviderComponent.class)).taskExecutorProvider().get(SafeWifiMitmConfigRequestTaskExecutor.class);
        }
    }

    static {
        SUGGESTED_MITM_CONFIG_RETRY_POLICY = new RetryPolicy(RetryPolicy.DEFAULT_TIMEOUT_MS, 4, 1.0F);
    }

    /**
     * Builds a persisted periodic task under the update ID that carries the TTL as an extra;
     * unless forced, an already pending matching task is left alone.
     */
    public final void scheduleRequest(int ttlSeconds, boolean forceReschedule) {
        TaskScheduler taskScheduler = this.taskSchedulerAccessor.get();
        TaskInfo.Builder builder = new TaskInfo.Builder("MitmConfigRequestScheduler.TASK_ID_UPDATE", ExecutorFactory.class).setRequiredNetworkType(1).setBackoffCriteria(60000L, 1).setPersisted(true);
        TaskExtra taskExtra = new TaskExtra();
        taskExtra.putInt("ttl_extra", ttlSeconds);
        // The long multiply avoids int overflow: a TTL of 86400 gives a period of 86,400,000 ms,
        // and very large TTLs stay correct.
        TaskInfo build = this.taskInfoBuildWrapper.build(builder.setExtras(taskExtra).setPeriodic(ttlSeconds * 1000L));
        if (!forceReschedule && taskScheduler.isPendingTask(build)) {
            this.logger.getClass();
        } else {
            this.logger.getClass();
            taskScheduler.schedule(build);
        }
    }

    /**
     * Called to start the cycle: loads any saved config, then schedules the update task, forcing a
     * reschedule when no config could be loaded so a fresh fetch is set up.
     */
    public void initialize() {
        this.logger.getClass();
        MitmConfigStore store = this.configStore;
        // Lazily load and parse the encrypted config cached in preferences
        if (store.config == null) {
            String json = store.configJson;
            if (json == null) {
                String encrypted = store.preferences.getString("mitm_config_latest", null);
                if (encrypted != null) {
                    try {
                        json = store.encryptor.decryptValue(encrypted);
                        store.configJson = json;
                    } catch (LookoutException e2) {
                        store.logger.error("[safe-wifi] Error decrypting mitm config. Did not get config.", e2);
                        json = null;
                    }
                } else {
                    json = null;
                }
            }
            if (json != null) {
                try {
                    store.config = store.parser.parse(json);
                    store.logger.getClass();
                } catch (JSONException e2) {
                    store.logger.error("[safe-wifi] Error parsing saved config.", e2);
                }
            }
        }
        VersionedMitmConfig config = store.config;
        // Force a reschedule when no config is available yet
        boolean forceReschedule = (config == null ? null : config.mitmConfig) == null;
        MitmConfigStore ttlStore = this.configStore;
        // This second load does any work only when the first left config null, retrying decryption
        // and parsing before the TTL is chosen.
        if (ttlStore.config == null) {
            String json = null;
            String cachedJson = ttlStore.configJson;
            if (cachedJson != null) {
                json = cachedJson;
            } else {
                String encrypted = ttlStore.preferences.getString("mitm_config_latest", null);
                if (encrypted != null) {
                    try {
                        json = ttlStore.configJson = ttlStore.encryptor.decryptValue(encrypted);
                    } catch (LookoutException e2) {
                        ttlStore.logger.error("[safe-wifi] Error decrypting mitm config. Did not get config.", e2);
                    }
                }
            }
            if (json != null) {
                try {
                    ttlStore.config = ttlStore.parser.parse(json);
                    ttlStore.logger.getClass();
                } catch (JSONException e2) {
                    ttlStore.logger.error("[safe-wifi] Error parsing saved config.", e2);
                }
            }
        }
        VersionedMitmConfig ttlConfig = ttlStore.config;
        // With no usable config the period falls back to one day.
        scheduleRequest(ttlConfig == null ? 86400 : ttlConfig.ttl, forceReschedule);
    }

    /**
     * Returns success both when the config is new and when storeConfig returns false (unchanged
     * text or JSON that fails to parse); only REST or rate-limit exceptions give a failure result.
     */
    @Override // com.peltara.acron.scheduler.TaskExecutor
    public ExecutionResult onRunTask(ExecutionParams executionParams) {
        this.logger.getClass();
        try {
            Logger logger = this.logger;
            executionParams.getTag();
            executionParams.getExtras();
            logger.getClass();
            if (this.configStore.storeConfig(fetchConfig())) {
                SafeWifiMitmConfigDownloadListener safeWifiMitmConfigDownloadListener = downloadListener;
                String json = null;
                // The listener is cleared right after its call, so it hears only the first changed
                // download.
                if (safeWifiMitmConfigDownloadListener != null) {
                    safeWifiMitmConfigDownloadListener.onConfigDownloaded();
                    downloadListener = null;
                }
                // A changed config triggers a new probe so detection uses the new endpoints
                // straight away.
                this.networkSecurity.requestProbing(ProbingTrigger.DEVICE_CONFIG_UPDATE);
                MitmConfigStore store = this.configStore;
                if (store.config == null) {
                    String cachedJson = store.configJson;
                    if (cachedJson == null) {
                        String encrypted = store.preferences.getString("mitm_config_latest", null);
                        if (encrypted != null) {
                            try {
                                cachedJson = store.encryptor.decryptValue(encrypted);
                                store.configJson = cachedJson;
                                json = cachedJson;
                            } catch (LookoutException e2) {
                                store.logger.error("[safe-wifi] Error decrypting mitm config. Did not get config.", e2);
                            }
                        }
                    } else {
                        json = cachedJson;
                    }
                    if (json != null) {
                        try {
                            store.config = store.parser.parse(json);
                            store.logger.getClass();
                        } catch (JSONException e2) {
                            store.logger.error("[safe-wifi] Error parsing saved config.", e2);
                        }
                    }
                }
                VersionedMitmConfig config = store.config;
                // Not forced, so an already pending matching task is kept; with no parsed config
                // the one-day default applies.
                scheduleRequest(config == null ? 86400 : config.ttl, false);
            }
            return ExecutionResult.RESULT_SUCCESS;
        } catch (LookoutRestException | RateLimitException e2) {
            this.logger.error("[safe-wifi] Error requesting mitm config", e2);
            return ExecutionResult.RESULT_FAILURE;
        }
    }

    public SafeWifiMitmConfigRequestTaskExecutor(TaskSchedulerAccessor taskSchedulerAccessor, TaskInfoBuildWrapper taskInfoBuildWrapper, MitmConfigStore mitmConfigStore, LookoutRestClientFactory lookoutRestClientFactory, NetworkSecurity networkSecurity) {
        this.logger = LoggerFactory.getLogger(getClass());
        this.taskSchedulerAccessor = taskSchedulerAccessor;
        this.taskInfoBuildWrapper = taskInfoBuildWrapper;
        this.configStore = mitmConfigStore;
        this.restClientFactory = lookoutRestClientFactory;
        this.networkSecurity = networkSecurity;
    }

    /**
     * Issues an uncached GET for "mitm_config" and returns the body decoded with the platform
     * default charset.
     */
    public final String fetchConfig() throws LookoutRestException, RateLimitException {
        LookoutRestRequest build = new LookoutRestRequest.GetRequestBuilder("mitm_config").setShouldCache(false).retryPolicy(SUGGESTED_MITM_CONFIG_RETRY_POLICY).build();
        LookoutRestResponse lookoutRestResponseDispatchRequest = this.restClientFactory.getRestClient().dispatchRequest(build);
        Logger logger = this.logger;
        lookoutRestResponseDispatchRequest.getHttpStatusCode();
        logger.getClass();
        int httpStatusCode = lookoutRestResponseDispatchRequest.getHttpStatusCode();
        // 204 and 304 are treated like 200 and their body is returned as the config text.
        if (httpStatusCode == 200 || httpStatusCode == 204 || httpStatusCode == 304) {
            return new String(lookoutRestResponseDispatchRequest.getBody());
        }
        // Every other status throws; 500, 400 and 401 only get a different message, which
        // onRunTask turns into a failure result.
        if (httpStatusCode == 500 || httpStatusCode == 400 || httpStatusCode == 401) {
            throw new LookoutRestException("Server error retrieving MITM config");
        }
        throw new LookoutRestException("Other error retrieving MITM config");
    }

    @Override // com.peltara.acron.scheduler.TaskExecutor
    public ExecutionResult onTaskConditionChanged(ExecutionParams executionParams) {
        return null;
    }

    @Inject
    public SafeWifiMitmConfigRequestTaskExecutor(Context context) {
        this(((AcronComponent) Components.from(AcronComponent.class)).taskSchedulerAccessor(), new TaskInfoBuildWrapper(), MitmConfigStore.getInstance(context), ((LookoutRestClientComponent) Components.from(LookoutRestClientComponent.class)).lookoutRestClientFactory(), new NetworkSecurityFactory(context).create());
    }

    /**
     * Replaces any earlier listener for all instances, since the field is static.
     */
    public void setMitmConfigDownloadListener(SafeWifiMitmConfigDownloadListener safeWifiMitmConfigDownloadListener) {
        downloadListener = safeWifiMitmConfigDownloadListener;
    }

    /**
     * Cancels pending tasks under both the immediate and the update task IDs.
     */
    public void cancelRequests() {
        TaskScheduler taskScheduler = this.taskSchedulerAccessor.get();
        taskScheduler.safelyCancelPending("MitmConfigRequestScheduler.TASK_ID_IMMEDIATE");
        taskScheduler.safelyCancelPending("MitmConfigRequestScheduler.TASK_ID_UPDATE");
    }
}
