/*
 * Holds the URL listener's bound state in a process-wide BehaviorSubject that starts at
 * Disconnected; only code in this package can change it.
 */
package com.peltara.net;

import rx.subjects.BehaviorSubject;

public final class UrlListenerStateLocator {
    private static final BehaviorSubject<UrlListenerState> stateSubject = BehaviorSubject.create(UrlListenerState.Disconnected);

    static void setState(UrlListenerState newState) {
        stateSubject.onNext(newState);
    }

    public enum UrlListenerState {
       Connected, Disconnected
    }
}
