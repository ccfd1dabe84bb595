package com.peltara.vpncore.vpnproperties;

public interface VpnPropertiesGenerationErrorHandler {
    void onError(VpnPropertiesGenerationErrorType vpnPropertiesGenerationErrorType);
}
