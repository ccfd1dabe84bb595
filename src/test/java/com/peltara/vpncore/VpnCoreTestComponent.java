package com.peltara.vpncore;

import android.content.Context;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.Components;
import com.peltara.net.UrlEvent;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.vpncore.dotinterop.DnsPacketHandler;
import com.peltara.vpncore.dotinterop.PrivateDnsEncryptionModeProvider;
import com.peltara.vpncore.internal.PrivateDnsEncryptionModeProviderImpl;
import com.peltara.vpncore.internal.UrlEventReactor;
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorHandler;
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Registers the component root as SdkCoreSecurityStarter.ensureComponents does, with the VPN-core
 * providers that other parts bring (device config, policy, safe browsing) given here: a
 * private-IP config with priority 16, no per-app deconfliction, the app itself excluded, and a
 * reactor, DNS handler and error handler that record what they are asked.
 */
public final class VpnCoreTestComponent implements VpnCoreComponent {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<VpnPropertiesGenerationErrorType> errors = new ArrayList<>();
    private final Context context;

    private VpnCoreTestComponent(Context context) {
        this.context = context;
    }

    public static VpnCoreTestComponent register(Context context) {
        VpnCoreTestComponent vpnCore = new VpnCoreTestComponent(context);
        HashMap<Class<?>, Object> modeDependencies = new HashMap<>();
        modeDependencies.put(VpnCoreComponent.class, vpnCore);
        Components.setComponentProvider(new SdkComponentProvider(
                new SdkCoreSecurityComponentImpl(context, modeDependencies, new HashMap<>())));
        return vpnCore;
    }

    @Override
    public PerAppVpnDeconflictionProvider perAppVpnDeconflictionProvider() {
        return () -> false;
    }

    @Override
    public LookoutVpnConfigProvider lookoutVpnConfigProvider() {
        return new LookoutVpnConfigProvider() {
            public boolean shouldUsePrivateIP() { return true; }
            public boolean usesDnsVirtualization() { return true; }
            public boolean usesDnsVirtualizationByDefault() { return true; }
            public int getVpnDeconflictionPriority() { return 16; }
        };
    }

    @Override
    public PrivateDnsEncryptionModeProvider privateDnsEncryptionModeProvider() {
        return new PrivateDnsEncryptionModeProviderImpl(
                Components.from(AndroidCommonsComponent.class).networkInfoProvider());
    }

    @Override
    public VpnPropertiesGenerationErrorHandler vpnPropertiesGenerationErrorHandler() {
        return errors::add;
    }

    @Override
    public UrlEventReactor urlEventReactor() {
        return new UrlEventReactor() {
            public void register() { calls.add("reactor.register"); }
            public void unregister() { calls.add("reactor.unregister"); }
            public boolean isUrlSafe(UrlEvent urlEvent) { return true; }
        };
    }

    @Override
    public VpnPackagesConfigProvider vpnPackagesConfigProvider() {
        return () -> new VpnPackagesConfigImpl(Collections.emptyList(),
                Collections.singletonList(context.getPackageName()));
    }

    @Override
    public DnsPacketHandlerProvider dnsPacketHandlerProvider() {
        return () -> new DnsPacketHandler() {
            public void register() { calls.add("dns.register"); }
            public void unregister() { calls.add("dns.unregister"); }
        };
    }
}
