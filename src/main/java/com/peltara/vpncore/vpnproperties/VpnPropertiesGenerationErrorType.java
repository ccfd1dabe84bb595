package com.peltara.vpncore.vpnproperties;

public enum VpnPropertiesGenerationErrorType {
    PRIVATE_IP_ADDRESS_NOT_FOUND,
    INVALID_LINK_PROPERTIES
}
