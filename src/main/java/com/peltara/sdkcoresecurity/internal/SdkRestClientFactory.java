/*
 * Supplies a process-wide REST client tied to the master token currently held by the enrollment
 * datastore. The cached token and client are static and guarded by one static lock, so every
 * factory instance shares a single cache. A client is rebuilt only when no client exists yet or
 * the datastore's token differs from the one the cached client was built with. createRestClient
 * picks an unauthenticated builder when there is no token and an authenticated one otherwise. Both
 * builders use the discovery certificate and the stage and URL from the network settings
 * datastore. Callers must be off the main thread.
 */
package com.peltara.sdkcoresecurity.internal;

import android.content.Context;

import com.peltara.androidcommons.BuildInfo;
import com.peltara.androidcommons.util.ThreadUtils;
import com.peltara.appssecurity.crypto.CryptoService;
import com.peltara.commonplatform.Components;
import com.peltara.enrollment.EnrollmentComponent;
import com.peltara.javacommons.concurrency.SingleCachedThreadPoolExecutorFactory;
import com.peltara.restclient.DefaultLookoutRestClient;
import com.peltara.restclient.KeyMasterAuthorizationHandlerGroup;
import com.peltara.restclient.LookoutAuthorizationListener;
import com.peltara.restclient.LookoutRestClient;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.keymaster.MasterAuthToken;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public final class SdkRestClientFactory implements LookoutRestClientFactory {

    public static final Object REST_CLIENT_INSTANCE_LOCK = new Object();

    /**
     * Holds the token the cached client was built with. It is null both before the first build and
     * after a build without a token; sCachedRestClient tells those two cases apart.
     */
    @GuardedBy("REST_CLIENT_INSTANCE_LOCK")
    public static String sCachedMasterToken;

    @GuardedBy("REST_CLIENT_INSTANCE_LOCK")
    public static DefaultLookoutRestClient sCachedRestClient;

    public static final Logger LOG = LoggerFactory.getLogger(SdkRestClientFactory.class);

    public final ContextHolder ctx;
    public final Context context;
    public final BuildInfo buildInfo;
    public final EnrollmentDatastoreHolder enrollmentDatastoreHolder;

    public final Executor executor;

    public final ThreadUtils threadUtils;
    public final KeyMasterAuthorizationHandlerGroup authorizationGroup;
    public final LookoutAuthorizationListener listener;

    public SdkRestClientFactory(Context appContext,
                                KeyMasterAuthorizationGroup keyMasterGroup,
                                LookoutAuthorizationListener authorizationListener) {
        // Fills in defaults for everything except the context, the key-master group and the
        // listener.
        this(appContext,
                BuildInfoProvider.create(),
                new ContextHolder(appContext),
                new EnrollmentDatastoreHolder(),
                new SingleCachedThreadPoolExecutorFactory().create(),
                new ThreadUtils(),
                keyMasterGroup,
                authorizationListener);
    }

    public SdkRestClientFactory(Context context,
                                BuildInfo buildInfo,
                                ContextHolder ctx,
                                EnrollmentDatastoreHolder enrollmentDatastoreHolder,
                                ThreadPoolExecutor executor,
                                ThreadUtils threadUtils,
                                KeyMasterAuthorizationGroup keyMasterGroup,
                                LookoutAuthorizationListener authorizationListener) {
        this.context = context;
        this.buildInfo = buildInfo;
        this.ctx = ctx;
        this.enrollmentDatastoreHolder = enrollmentDatastoreHolder;
        this.executor = executor;
        this.threadUtils = threadUtils;
        this.authorizationGroup = keyMasterGroup;
        this.listener = authorizationListener;
    }

    @Override
    public LookoutRestClient getRestClient() {
        // fetchRestClient takes this lock again, which is fine because Java monitors are reentrant
        // on the same thread.
        synchronized (REST_CLIENT_INSTANCE_LOCK) {
            return fetchRestClient();
        }
    }

    public LookoutRestClient fetchRestClient() {
        // No network on the main thread!
        threadUtils.throwExceptionIfOnMainThread();

        // The enrollment datastore is looked up lazily on first use
        EnrollmentDatastoreHolder holder = enrollmentDatastoreHolder;
        // The datastore is resolved once and kept on the holder, so later calls skip the component
        // lookup.
        if (holder.enrollmentDatastore == null) {
            holder.enrollmentDatastore = Components.from(EnrollmentComponent.class).enrollmentDatastore();
        }
        String masterToken = holder.enrollmentDatastore.getMasterToken();
        synchronized (REST_CLIENT_INSTANCE_LOCK) {
            // StringUtils.equals treats two nulls as equal. Example: a cached "A" with a datastore
            // now returning "B" rebuilds an authenticated client for "B". A cached "A" with the
            // datastore now returning null rebuilds as a no-auth client.
            if (masterToken == null && sCachedMasterToken == null && sCachedRestClient != null) {
                return sCachedRestClient;
            } else if (StringUtils.equals(masterToken, sCachedMasterToken) && sCachedRestClient != null) {
                return sCachedRestClient;
            }

            // The cache is updated only after a successful build. If createRestClient throws, the
            // previous token and client both stay cached.
            sCachedRestClient = createRestClient(masterToken);
            sCachedMasterToken = masterToken;
            return sCachedRestClient;
        }
    }

    public DefaultLookoutRestClient createRestClient(String masterToken) {
        X509Certificate certificate;
        try {
            certificate = CryptoService.getDiscoveryVerificationCertificate(ctx.context);
        } catch (Exception e) {
            // A certificate failure becomes unchecked and propagates out of getRestClient; nothing
            // is cached.
            throw new RuntimeException("Unable to get discovery certificate", e);
        }
        DiscoveryCertificateHolder discoveryCertificateHolder = new DiscoveryCertificateHolder(certificate, context);

        NetworkSettingsDatastore networkSettingsDatastore =
                Components.from(LookoutRestClientComponent.class).networkSettingsDatastore();
        DefaultLookoutRestClient.Builder restClientBuilder;
        // With no token, requests go out without master auth and NoAuthCallback is the builder's
        // callback. With a token, the key-master group and the listener passed to this factory are
        // wired into the client.
        if (masterToken == null) {
            LOG.debug("Creating NoAuth REST Client");
            NoAuthCallback authCallback = new NoAuthCallback();
            restClientBuilder = new DefaultLookoutRestClient.NoAuthClientBuilder(
                    this.context, discoveryCertificateHolder, authCallback);
        } else {
            LOG.debug("Creating REST Client");
            MasterAuthToken masterAuthToken = new MasterAuthToken(masterToken);
            restClientBuilder = new DefaultLookoutRestClient.Builder(
                    this.context, masterAuthToken, discoveryCertificateHolder,
                    authorizationGroup, listener);
        }

        // Stage and discovery URL are read only at build time. A change in network settings
        // therefore reaches clients only when a token change triggers a rebuild.
        restClientBuilder.cluster(networkSettingsDatastore.getStageName());
        restClientBuilder.withDiscoveryEndpoint(networkSettingsDatastore.getDiscoveryUrl());

        // Verbose network logging is switched on only for debug builds.
        if (buildInfo.isDebug()) {
            restClientBuilder.highLevelNetworkLoggingEnabled(true);
        }
        // 10 MiB response cache
        restClientBuilder.withCache(context.getCacheDir(), 10485760);

        return restClientBuilder.build();
    }

}
