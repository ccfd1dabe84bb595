/*
 * Plugs URL checking into the network layer: a listener installed on LuciInterface returns an
 * empty string to let a URL through, or a fixed HTML response to block it. Checks run in this
 * order: secure DNS mode allows everything, the user's blocklist blocks, the whitelist allows, and
 * otherwise the malicious URL handler's verdict is awaited for up to 30 seconds. Any error or
 * timeout while waiting blocks the URL. register and unregister pair the listener with the
 * handler's reporting lifecycle and the secure DNS session refresh.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.commonplatform.Components;
import com.peltara.net.LuciInterface;
import com.peltara.net.LuciInterfaceFactory;
import com.peltara.net.UrlEvent;
import com.peltara.net.listener.UrlListener;
import com.peltara.safebrowsingcore.BlockingProvider;
import com.peltara.safebrowsingcore.MaliciousUrlHandler;
import com.peltara.safebrowsingcore.SafeBrowsingConfigurationProvider;
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent;
import com.peltara.safebrowsingcore.SafeBrowsingWhitelistProvider;
import com.peltara.securednssessioncore.SecureDnsSession;
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.internal.UrlEventReactor;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation for url reaction and listening.
 */
public class UrlEventReactorImpl implements UrlEventReactor {
    public final MaliciousUrlHandler maliciousUrlHandler;
    public final LuciInterface luciInterface;
    public final BlockingProvider blockingProvider;
    public final SafeBrowsingWhitelistProvider whitelistProvider;
    public final SafeBrowsingConfigurationProvider configurationProvider;
    public final SecureDnsSession secureDnsSession;


    /**
     * Content-length 26 is the length of the HTML body; Locale.ROOT keeps the number's formatting
     * independent of the device locale.
     */
    public static final String BLOCKED_RESPONSE = String.format(Locale.ROOT, "HTTP/1.1 200 OK\nContent-type: text/html\nContent-length: %d\n\n%s", 26, "<html><head></head></html>");
    public final Logger logger = LoggerFactory.getLogger(UrlEventReactorImpl.class);
    /**
     * One method reference per instance; register installs it, and unregister replaces it with
     * null.
     */
    public final UrlListener urlListener = this::evaluateUrl;
    public static UrlEventReactorImpl instance = null;

    public UrlEventReactorImpl() {
        this(Components.from(SafeBrowsingCoreComponent.class).maliciousUrlHandler(),
             LuciInterfaceFactory.get(),
             Components.from(SafeBrowsingCoreComponent.class).blockingProvider(),
             Components.from(SafeBrowsingCoreComponent.class).safeBrowsingWhitelistProvider(),
             Components.from(SafeBrowsingCoreComponent.class).safeBrowsingConfigurationProvider(),
             Components.from(SecureDnsSessionCoreComponent.class).secureDnsSession()
        );
    }

    public UrlEventReactorImpl(MaliciousUrlHandler maliciousUrlHandler,
                              LuciInterface luciInterface,
                              BlockingProvider blockingProvider,
                              SafeBrowsingWhitelistProvider whitelistProvider,
                              SafeBrowsingConfigurationProvider configurationProvider,
                              SecureDnsSession secureDnsSession) {
        this.maliciousUrlHandler = maliciousUrlHandler;
        this.luciInterface = luciInterface;
        this.blockingProvider = blockingProvider;
        this.whitelistProvider = whitelistProvider;
        this.configurationProvider = configurationProvider;
        this.secureDnsSession = secureDnsSession;
    }

    public static synchronized UrlEventReactor getInstance() {
        if(instance == null) {
            instance = new UrlEventReactorImpl();
        }

        return instance;
    }

    /**
     * Returns the response to send instead of the page; an empty string means proceed.
     */
    private String evaluateUrl(UrlEvent urlEvent) {
        // When secure DNS is used, urls are not evaluated here
        if (configurationProvider.usesSecureDns()) {
            return "";
        }

        // if user adds this URL to blocklist then, block it
        if (blockingProvider.shouldBlock(urlEvent.getUrl())) {
            return BLOCKED_RESPONSE;
        }

        // Whitelisted events skip the handler, so they are neither categorized nor reported.
        if (whitelistProvider.whitelistedToProceed(urlEvent)) {
            return "";
        }
        boolean proceed;
        try {
            // Blocks the listener's thread; a timeout after 30 seconds, an interrupt or any
            // failure in the Single lands in the catch and blocks the URL.
            proceed = maliciousUrlHandler.shouldProceed(urlEvent).toBlocking().toFuture().get(30, TimeUnit.SECONDS).booleanValue();
        } catch (Exception e) {
            logger.error("{} Error waiting for the result, url: {} and exception is: {}", "[UrlEventReactorImpl]", urlEvent, e);
            proceed = false;
        }
        return (proceed) ? "" : BLOCKED_RESPONSE;
    }

    /**
     * True when the listener returns null or an empty string, which is the case for every allowed
     * URL.
     */
    @Override
    public boolean isUrlSafe(UrlEvent urlEvent) {
        // This should be referring to the same instance in LuciInterface
        return StringUtils.isEmpty(urlListener.onUrl(urlEvent));
    }

    @Override
    public void register() {
        // The listener is installed even in secure DNS mode, where evaluateUrl then allows every
        // URL.
        luciInterface.setUrlListener(urlListener);

        if (configurationProvider.usesSecureDns()) {
            return;
        }

        // Only reached outside secure DNS mode; the session refresh is further gated on the
        // DNS-only REST API flag.
        maliciousUrlHandler.startMaliciousUrlEventReporting();

        if (configurationProvider.isDnsOnlyRestApiEnabled()) {
            secureDnsSession.scheduleSessionRefresh();
        }
    }

    @Override
    public void unregister() {
        // Removing the listener first stops new evaluations before the handler is reset and its
        // executor shut down; the refresh is cancelled whether or not register scheduled it.
        luciInterface.setUrlListener(null);

        maliciousUrlHandler.reset();
        maliciousUrlHandler.stopMaliciousUrlEventReporting();

        secureDnsSession.cancelSessionRefresh();
    }
}
