/*
 * Supplies discovery service configs per region, each made of a URL and a cluster id. Every getter
 * passes a debug pair and a production pair to createConfig, which picks one pair by the build's
 * debug flag and then lets a system property replace the chosen URL. A new config is built on each
 * call; nothing is cached.
 */
package com.peltara.restclient.proxy;

import com.peltara.commonplatform.BuildConfigWrapper;
import com.peltara.restclient.discovery.DiscoveryServiceConfig;

/**
 * Implementation of discovery service config provider for enterprise.
 */
public class EnterpriseDiscoveryServiceConfigProvider implements DiscoveryServiceConfigProvider {

    public final BuildConfigWrapper buildConfigWrapper;

    public EnterpriseDiscoveryServiceConfigProvider(BuildConfigWrapper buildConfigWrapper) {
        this.buildConfigWrapper = buildConfigWrapper;
    }

    /**
     * Arguments go debug URL, debug cluster, production URL, production cluster; all four are
     * strings, so a swapped order still compiles and only shows up as a wrong config.
     */
    @Override
    public DiscoveryServiceConfig getAustraliaDiscoveryServiceConfig() {
        return createConfig("https://mtp-apse2.preprod.preprod-vendor.example/discovery/api/v1", "apse2_preprod",
                "https://mtp-apse2.vendor.example/discovery/api/v1","apse2_production");
    }

    @Override
    public DiscoveryServiceConfig getCanadaDiscoveryServiceConfig() {
        return createConfig("https://mtp-cac1.preprod.preprod-vendor.example/discovery/api/v1", "cac1_preprod",
                "https://mtp-cac1.vendor.example/discovery/api/v1","cac1_production");
    }

    /**
     * Passes the same four values as getHsmDiscoveryServiceConfig, so the default and HSM configs
     * are built alike.
     */
    @Override
    public DiscoveryServiceConfig getDefaultDiscoveryServiceConfig() {
        return createConfig("https://hsmproxy.preprod.preprod-vendor.example/discovery/api/v1", "hsm_preprod",
                "https://hs.vendor.example/discovery/api/v1","hs_production");
    }

    @Override
    public DiscoveryServiceConfig getEuropeDiscoveryServiceConfig() {
        return createConfig("https://mtp-euc1.preprod.preprod-vendor.example/discovery/api/v1", "euc1_preprod",
                "https://mtp-eu.vendor.example/discovery/api/v1","euc1_production");
    }

    @Override
    public DiscoveryServiceConfig getFipsDiscoveryServiceConfig() {
        return createConfig("https://discovery.staging.short-vendor.example/api/v1", "les_stage0",
                "https://cg.vendor.example/discovery/api/v1","cg_production");
    }

    @Override
    public DiscoveryServiceConfig getHsmDiscoveryServiceConfig() {
        return createConfig("https://hsmproxy.preprod.preprod-vendor.example/discovery/api/v1", "hsm_preprod",
                "https://hs.vendor.example/discovery/api/v1","hs_production");
    }

    @Override
    public DiscoveryServiceConfig getIndiaDiscoveryServiceConfig() {
        return createConfig("https://mtp-aps1.preprod.preprod-vendor.example/discovery/api/v1", "aps1_preprod",
                "https://mtp-aps1.vendor.example/discovery/api/v1","aps1_production");
    }

    @Override
    public DiscoveryServiceConfig getSingaporeDiscoveryServiceConfig() {
        return createConfig("https://mtp-apse1.preprod.preprod-vendor.example/discovery/api/v1", "apse1_preprod",
                "https://mtp-apse1.vendor.example/discovery/api/v1","apse1_production");
    }

    @Override
    public DiscoveryServiceConfig getUnitedKingdomDiscoveryServiceConfig() {
        return createConfig("https://mtp-euw2.preprod.preprod-vendor.example/discovery/api/v1", "euw2_preprod",
                "https://mtp-euw2.vendor.example/discovery/api/v1","euw2_production");
    }

    public final DiscoveryServiceConfig createConfig(String debugUrl, String debugCluster, String prodUrl,
                                                String prodCluster) {
        DiscoveryServiceConfig.Builder builder =  DiscoveryServiceConfig.builder();

        // Debug builds get the first pair and all others the second; the URL and cluster always
        // come from the same pair before the override below.
        if (buildConfigWrapper.isDebug()) {
            builder.setDiscoveryUrl(debugUrl);
            builder.setCluster(debugCluster);
        } else {
            builder.setDiscoveryUrl(prodUrl);
            builder.setCluster(prodCluster);
        }
        // An interim config is built only to read the selected URL as the fallback: if the
        // DiscoveryServiceConfig.DISCOVERY_URL_SETTING system property is unset, the URL stays as
        // chosen, otherwise the property's value replaces it. The cluster is never overridden, so
        // with the property set it still follows the debug or production choice.
        builder.setDiscoveryUrl(System.getProperty(DiscoveryServiceConfig.DISCOVERY_URL_SETTING, builder.build().getDiscoveryUrl()));

        return builder.build();
    }
}
