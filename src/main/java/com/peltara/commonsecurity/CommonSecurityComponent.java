package com.peltara.commonsecurity;

import com.peltara.commonsecurity.runtime.RuntimeConfig;

public interface CommonSecurityComponent {
    RuntimeConfig runtimeConfig();
}
