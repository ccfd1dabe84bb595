package com.peltara.newsroom.reporting;

import com.peltara.newsroom.NewsroomConfig;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.Closeable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * This class is responsible for propagating investigation results to interested outside parties.
 *
 * It forwards investigation results synchronously to listeners. The listeners may perform some
 * operations asynchronously, however that is not PaperDelivery's responsibility.
 */
@NotThreadSafe
public final class PaperDelivery implements Closeable {

    public static final Logger LOG = LoggerFactory.getLogger(PaperDelivery.class);

    public final ListenerRegistry listeners;
    public final NewsroomConfig newsroom;

    /**
     * Cleared only by close(); nothing sets it back to true.
     */
    public boolean open = true;

    /**
     * Class Constructor.
     *
     * @param config Newsroom Configuration object for verifying Availability of Schemes and
     *               associated Type information.
     */
    public PaperDelivery(NewsroomConfig config) {
        this.newsroom = config;
        this.listeners = new ListenerRegistry();
    }

    /**
     * Forwards an investigation result to any interested parties (Subscribers) registered to
     * receive the information. Note that this is a synchronous call, the caller
     * of this function must ensure that they may wait until all listeners are notified of the data.
     *
     * If the scheme type is not allowed, a ClassCastException is thrown.
     *
     * @param scheme The URI Scheme of the reported information
     * @param summaries The map of URIs to Investigation reports for the information being
     *                  presented.
     * @param expected Expected type of the summaries collection.
     * @param <T> The type of the investigation reports.
     */
    public <T> void publish(String scheme,
                            Map<URI, T> summaries,
                            Class<T> expected) {
        // After close(), summaries are logged and dropped without the scheme check and without
        // throwing.
        if (!open) {
            // Closed: drop the records
            LOG.error("PaperDelivery is out of business, will not register: {} for: {}",
                    scheme,
                    Arrays.toString(summaries.values().toArray()));
            return;
        }

        // Checked before any listener runs, so a mismatch throws and no listener sees any of the
        // data.
        if (!newsroom.allowsProfileClassForScheme(scheme, expected)) {
            throw new ClassCastException(String.format("Scheme %s does not match type %s", scheme, expected));
        }

        // Only listeners registered under this exact scheme string are called. They run in
        // collection order on the caller's thread, and an exception from one stops the rest.
        Collection<PaperDeliveryListener> schemeListeners = listeners.listenersByScheme.get(scheme);
        if (schemeListeners != null) {

            for (PaperDeliveryListener listener : schemeListeners) {
                // This is a safe cast in a way that publish will fail if `scheme` does not match `T`
                @SuppressWarnings("unchecked")
                Map<URI, Object> objMap = (Map<URI, Object>) summaries;
                listener.onPublish(objMap);
            }

        } else {
            LOG.error("[Newsroom] No listeners found for scheme {}", scheme);
        }

    }

    @Override
    public void close() {
        // Drops every registration. Calling close() again has no further effect.
        this.open = false;
        this.listeners.listenersByScheme.clear();
    }

    public static final class ListenerRegistry {
        // Not synchronized: PaperDelivery is NotThreadSafe
        public final HashMap<String, Collection<PaperDeliveryListener>> listenersByScheme = new HashMap<>();
    }
}
