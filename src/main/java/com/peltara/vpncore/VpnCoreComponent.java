package com.peltara.vpncore;

import com.peltara.vpncore.dotinterop.PrivateDnsEncryptionModeProvider;
import com.peltara.vpncore.internal.UrlEventReactor;
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorHandler;

public interface VpnCoreComponent {
    PerAppVpnDeconflictionProvider perAppVpnDeconflictionProvider();

    LookoutVpnConfigProvider lookoutVpnConfigProvider();

    PrivateDnsEncryptionModeProvider privateDnsEncryptionModeProvider();

    VpnPropertiesGenerationErrorHandler vpnPropertiesGenerationErrorHandler();

    UrlEventReactor urlEventReactor();

    VpnPackagesConfigProvider vpnPackagesConfigProvider();

    DnsPacketHandlerProvider dnsPacketHandlerProvider();
}
