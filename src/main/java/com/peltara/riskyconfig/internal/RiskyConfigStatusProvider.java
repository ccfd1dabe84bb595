/*
 * Returns a freshly built RiskyConfigStatus on every request by delegating to
 * DeviceSecurityChecker.buildStatus, so nothing is cached between calls.
 */
package com.peltara.riskyconfig.internal;

import com.peltara.riskyconfig.RiskyConfigProvider;
import com.peltara.riskyconfig.RiskyConfigStatus;

public final class RiskyConfigStatusProvider implements RiskyConfigProvider {
    public final DeviceSecurityChecker statusCollector;

    public RiskyConfigStatusProvider(DeviceSecurityChecker deviceSecurityChecker) {
        this.statusCollector = deviceSecurityChecker;
    }

    @Override // com.peltara.riskyconfig.RiskyConfigProvider
    public RiskyConfigStatus getRiskyConfigStatus() {
        return this.statusCollector.buildStatus();
    }
}
