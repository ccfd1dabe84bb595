package com.peltara.networksecurity.network.captiveportal;

import android.content.Context;

import com.peltara.networksecurity.ProbeConfigException;
import com.peltara.networksecurity.internal.NetworkSecurityModule;
import com.peltara.networksecurity.network.ConnectionPool2;
import com.peltara.networksecurity.network.NetworkContextGenerator;
import com.peltara.networksecurity.probing.Connector;
import com.peltara.networksecurity.probing.ConnectionResult;
import com.peltara.networksecurity.probing.ProbeBase;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Tells whether the device owned by user is behind a captive portal gateway or not.<p>
 * A captive portal intercepts HTTP requests targeting any URL and respond with its
 * own content. The captive portal sends a redirection to the
 * device which will tentatively a supposed user agreement terms and condition like
 * poping ads or providing a login to a remote service.
 */
public abstract class AbstractCaptivePortalProbe implements CaptivePortalChecker {
    public static final Logger LOG = LoggerFactory.getLogger(AbstractCaptivePortalProbe.class.getName());
    /**
     * Ten seconds as milliseconds, 10000. HttpProber applies it separately to connect and to read.
     */
    public static final int PROBE_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    public final String url;
    public final Connector connector;

    /**
     * Whether the result is the expected answer of the probed endpoint.
     */
    public abstract boolean isPortalResponse(final ConnectionResult result);

    public AbstractCaptivePortalProbe(final String url) {
        this(url, new Connector());
    }

    public AbstractCaptivePortalProbe(final String url, final Connector connector) {
        this.url = url;
        this.connector = connector;
    }

    /**
     * Performs the test for checking if we behave behind a catpive portal.
     *
     * @return boolean true captive portal detected. false for not likely captive portal.
     * NB: will return false if the probe can't be created.
     */
    @Override
    public final boolean isCaptivePortal() throws java.io.IOException {

        // Stays null when the URL or prober setup fails. The method then reports no portal instead
        // of throwing.
        ProbeBase probe = null;
        //warning! do not call this method from main thread.
        try {
            final URL probeUrl = new URL(url);
            NetworkSecurityModule module;
            // Only the read of the shared instance is guarded by the class lock. The
            // initialization check and context read run outside it.
            synchronized (NetworkSecurityModule.class) {
                module = NetworkSecurityModule.INSTANCE;
            }
            module.checkInitialized();
            final Context context = module.context;
            probe = Connector.createProbe(probeUrl, null, null,
                    new NetworkContextGenerator(context).getNetworkContext(), new ConnectionPool2());
        } catch (MalformedURLException e) {
            LOG.warn("Malformed URL: " + url, e);
        } catch (ProbeConfigException e) {
            LOG.warn("Could not create probing connector for " + url, e);
        }

        if (probe == null) {
            return false;
        }

        // Blocks on network I/O for up to the timeout per phase, which is why this must not run on
        // the main thread.
        final ConnectionResult result = probe.execute(PROBE_TIMEOUT_MS);
        // isPortalResponse is true only for the endpoint's expected answer. Anything else,
        // including a failed probe with code -1, is reported as a portal.
        return !isPortalResponse(result);
    }
}
