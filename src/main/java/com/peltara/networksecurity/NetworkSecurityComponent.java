package com.peltara.networksecurity;

import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;

public interface NetworkSecurityComponent {
    NetworkSecurity networkSecurity();

    MitmConfigProvider mitmConfigProvider();
}
