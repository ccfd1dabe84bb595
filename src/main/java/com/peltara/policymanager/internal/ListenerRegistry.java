package com.peltara.policymanager.internal;

import com.peltara.policymanager.PolicyUpdateStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The policy update listeners, shared by the installer and the downloader.
 */
public class ListenerRegistry {
    public static final List<PolicyUpdateStatusListener> listeners = new CopyOnWriteArrayList<>();
}
