package com.peltara.appssecurity.security;

/**
 * The class whose monitor guards the creation of the legacy threat store's holder.
 */
public final class ThreatStoreLock {
    private ThreatStoreLock() {
    }
}
