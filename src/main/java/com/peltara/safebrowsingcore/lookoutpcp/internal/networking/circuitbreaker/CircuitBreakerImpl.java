/*
 * Gates outgoing requests with a two-state breaker whose open period grows on each trip. trip
 * opens it and sets a retry time from the backoff policy's current delay, then doubles that delay
 * up to the cap. isRequestAllowed lets requests through again once that time passes, but only
 * reset closes the breaker and restores the initial delay. The backoff policy is changed in place,
 * so one policy instance carries the growing delay across trips.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.networking.circuitbreaker;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.backoff.BackoffPolicy2;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Circuit breaker with a capped exponential back off.
 */
public final class CircuitBreakerImpl extends CircuitBreaker {
    /**
     * With these defaults, successive trips wait 15 s, 30 s, 60 s, 120 s, 240 s, 480 s, then 600 s
     * on every later trip until reset.
     */
    public static final long INITIAL_BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(15);
    public static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(10);

    public final SystemWrapper systemWrapper;
    public final BackoffPolicy2 backoffPolicy;
    public final Logger logger = LoggerFactory.getLogger(CircuitBreakerImpl.class);
    public long openedAtMillis;
    public long retryAtMillis;
    public String reason = "";

    public CircuitBreakerImpl(SystemWrapper systemWrapper, BackoffPolicy2 backoffPolicy) {
        this.systemWrapper = systemWrapper;
        this.backoffPolicy = backoffPolicy;
        openedAtMillis = 0;
        retryAtMillis = 0;
    }

    public CircuitBreakerImpl() {
        this(
                Components.from(AndroidCommonsComponent.class).systemWrapper(),
                new BackoffPolicy2(INITIAL_BACKOFF_MILLIS, MAX_BACKOFF_MILLIS)
        );
    }

    @Override
    public boolean isRequestAllowed() {
        if (State.OPEN.equals(state.get())) {
            long currentMillis = systemWrapper.currentTimeMillis();
            // an open breaker lets requests through once the retry time is reached or the clock went back
            if (currentMillis >= retryAtMillis || currentMillis < openedAtMillis) {
                return true;
            }
        }

        // An open breaker that reaches this line has not hit its retry time, so the result is
        // false; a closed breaker gives true. Allowing a request never changes the state.
        return !State.OPEN.equals(state.get());
    }

    @Override
    public void reset() {
        if (State.OPEN.equals(state.get())) {
            backoffPolicy.currentDelayMillis = backoffPolicy.initialDelayMillis;
            openedAtMillis = 0;
            retryAtMillis = 0;
            state.set(State.CLOSED);
            reason = "";
        }

    }

    @Override
    public long getRetryAtMillis() {
        if (State.OPEN.equals(state.get())) {
            return retryAtMillis;
        }

        // A closed breaker reports the current time, meaning a retry may happen now.
        return systemWrapper.currentTimeMillis();
    }

    @Override
    public void trip(String value) {
        // This trip waits the delay as it stood before growth; the doubled value applies only from
        // the next trip.
        long delayMillis = backoffPolicy.currentDelayMillis;
        // grow the next delay by the multiplier, capped at the maximum
        if (backoffPolicy.currentDelayMillis != -1L) {
            long nextDelayMillis = backoffPolicy.currentDelayMillis * backoffPolicy.multiplier;
            long maxDelayMillis = backoffPolicy.maxDelayMillis;
            backoffPolicy.currentDelayMillis = nextDelayMillis > maxDelayMillis ? maxDelayMillis : nextDelayMillis;
        }
        openedAtMillis = systemWrapper.currentTimeMillis();
        retryAtMillis = systemWrapper.currentTimeMillis() + delayMillis;
        state.set(State.OPEN);
        this.reason = value;
    }

    @Override
    public String getTripReason() {
        return reason;
    }
}
