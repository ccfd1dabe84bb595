package com.peltara.threatsynccore.synchronizer;

import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatsynccore.ThreatSyncCallback;

import java.util.Set;

/**
 * Reconciles one kind of threat between the device and the server. A sync pass hands each local
 * threat the synchronizer matches to syncOpenThreat or syncResolvedThreat, and each server threat
 * it matches to syncRemoteThreat, with the counterpart of the same guid or null.
 */
public abstract class ThreatSynchronizer<T extends IThreatData> {
    public final Set<ThreatSyncCallback> callbacks;

    protected ThreatSynchronizer(Set<ThreatSyncCallback> callbacks) {
        this.callbacks = callbacks;
    }

    public abstract boolean matchesLocalThreat(IThreatData localThreat);

    public abstract boolean matchesRemoteThreat(L4eThreat remoteThreat);

    /** An active local threat; remoteThreat is the server's record of it or null. */
    public abstract void syncOpenThreat(IThreatData localThreat, L4eThreat remoteThreat);

    /** A resolved local threat; remoteThreat is the server's record of it or null. */
    public abstract void syncResolvedThreat(IThreatData localThreat, L4eThreat remoteThreat);

    /** A server threat; localThreat is the device's threat of the same guid or null. */
    public abstract void syncRemoteThreat(IThreatData localThreat, L4eThreat remoteThreat);

    /**
     * @return whether the server's action differs from the local threat's; false with no local
     * threat, which has no action to differ from
     */
    public boolean hasActionChanged(IThreatData localThreat, L4eThreat remoteThreat) {
        return localThreat != null && remoteThreat.getActionType() != null
                && remoteThreat.getActionType().getNumberVal() != localThreat.getActionType();
    }

    protected void onNewThreat(T threat) {
        for (ThreatSyncCallback callback : callbacks) {
            callback.onNewThreat(threat);
        }
    }

    protected void onChangedThreat(T threat) {
        for (ThreatSyncCallback callback : callbacks) {
            callback.onChangedThreat(threat);
        }
    }
}
