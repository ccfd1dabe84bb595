package com.peltara.androidcommons.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Convenience factory class for otto buses that simplifies configuration and makes
 * sure the bus can be shared by threads/services intending to post/subscribe on the same
 * type of bus for the same named bus instance.
 */
public class BusFactory {

    /**
     * Single main-thread bus used by getMainThreadBus and the deprecated static accessors. It is
     * never put in namedBuses, so getNamedBus("default") returns a different bus.
     */
    public static final MainThreadBus instance_placeholder = new MainThreadBus("default");
    public final static ConcurrentHashMap<String, Bus> namedBuses = new ConcurrentHashMap<>();

    public static final BusFactory factory = new BusFactory();

    /**
     * Proxy for backwards compatibility puposes only.
     * @deprecated, Use instance methods getMainThreadBus or getNamedBus as applicable.
     */
    @Deprecated
    public static Bus getDefaultInstance() {
        return factory.getMainThreadBus();
    }

    /**
     * Proxy for other forms of default bus instantiation.
     * @deprecated, Use instance method getMainThreadBus.
     *
     */
    @Deprecated
    public static Bus getInstance() {
        return factory.getMainThreadBus();
    }

    /**
     * Proxy for other forms of named bus access.
     * @deprecated, Use instance method getNamedBus
     */
    @Deprecated
    public static Bus getServiceBus(String name) {
        return factory.getNamedBus(name);
    }

    /**
     * The default bus that posts and observes events on the main thread.
     * @return the main thread bus.
     */
    public Bus getMainThreadBus() {
        return (Bus) instance_placeholder;
    }

    /**
     * A named bus instance that can be shared throughout an app.
     *
     * @param name - the name of the bus to be retrieved.
     * @return the bus indicated by the name.
     */
    public Bus getNamedBus(final String name) {
        // putIfAbsent keeps the first bus stored under a name, so concurrent callers all get the
        // same instance. A MainThreadBus is still built on every call and discarded when the name
        // exists. ConcurrentHashMap rejects a null name with NullPointerException.
        namedBuses.putIfAbsent(name, new MainThreadBus(name));
        return namedBuses.get(name);
    }

    /**
     * A bus decorator that ensures its events are posted on the main thread
     * regardless of where post is called (asynchronously when called off the main thread).
     */
    public static final class MainThreadBus extends Bus {
        public final Handler handler = new Handler(Looper.getMainLooper());

        public MainThreadBus(final String name) {
            // ThreadEnforcer.ANY because post moves delivery to the main thread itself; register
            // and unregister are not thread-checked.
            super(ThreadEnforcer.ANY, name);
        }

        @Override
        public final void post(final Object event) {
            // If we're on the main thread, post the event
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Otherwise, make sure we're posting on the main thread
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
