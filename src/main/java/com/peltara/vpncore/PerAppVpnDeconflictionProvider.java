package com.peltara.vpncore;

public interface PerAppVpnDeconflictionProvider {
    boolean shouldSupportPerAppVpnDeconfliction();
}
