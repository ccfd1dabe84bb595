package com.peltara.vpncore.dotinterop;

import com.peltara.net.Luci;

public interface PrivateDnsEncryptionModeProvider {
    Luci.PrivateDnsInteropMode getPrivateDnsEncryptionMode();
}
