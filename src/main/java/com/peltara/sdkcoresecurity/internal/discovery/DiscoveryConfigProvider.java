/*
 * Maps each supported region to a discovery URL and cluster name. Every region getter with a
 * config hands its four strings to createConfig, which keeps the pre-production pair for debug
 * builds and the production pair otherwise. The FIPS and HSM getters return null instead of a
 * config. A system property can replace the chosen discovery URL at runtime, but the cluster
 * always comes from the region's pair.
 */
package com.peltara.sdkcoresecurity.internal.discovery;

import com.peltara.commonplatform.BuildConfigWrapper;
import com.peltara.restclient.discovery.DiscoveryServiceConfig;
import com.peltara.restclient.proxy.DiscoveryServiceConfigProvider;

public final class DiscoveryConfigProvider implements DiscoveryServiceConfigProvider {

    /**
     * Only its isDebug() result is used, and only to pick between each region's two URL/cluster
     * pairs.
     */
    public final BuildConfigWrapper buildConfig;

    public DiscoveryConfigProvider(BuildConfigWrapper buildConfig) {
        this.buildConfig = buildConfig;
    }

    @Override
    public DiscoveryServiceConfig getDefaultDiscoveryServiceConfig() {
        String preProductionUrl = "https://sdkproxy.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_staging";

        String productionUrl = "https://sd.edge-backend.example/discovery/api/v1";
        String productionCluster = "sdk_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    @Override
    public DiscoveryServiceConfig getIndiaDiscoveryServiceConfig() {
        String preProductionUrl = "https://mtp-aps1.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_aps1_preprod";

        String productionUrl = "https://mtp-aps1.backend.example/discovery/api/v1";
        String productionCluster = "sdk_aps1_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    @Override
    public DiscoveryServiceConfig getUnitedKingdomDiscoveryServiceConfig() {
        String preProductionUrl = "https://mtp-euw2.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_euw2_preprod";

        String productionUrl = "https://mtp-euw2.backend.example/discovery/api/v1";
        String productionCluster = "sdk_euw2_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    @Override
    public DiscoveryServiceConfig getEuropeDiscoveryServiceConfig() {
        String preProductionUrl = "https://mtp-euc1.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_euc1_preprod";

        String productionUrl = "https://mtp-euc1.backend.example/discovery/api/v1";
        String productionCluster = "sdk_euc1_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    @Override
    public DiscoveryServiceConfig getCanadaDiscoveryServiceConfig() {
        String preProductionUrl = "https://mtp-cac1.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_cac1_preprod";

        String productionUrl = "https://mtp-cac1.backend.example/discovery/api/v1";
        String productionCluster = "sdk_cac1_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    @Override
    public DiscoveryServiceConfig getAustraliaDiscoveryServiceConfig() {
        String preProductionUrl = "https://mtp-apse2.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_apse2_preprod";

        String productionUrl = "https://mtp-apse2.backend.example/discovery/api/v1";
        String productionCluster = "sdk_apse2_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    @Override
    public DiscoveryServiceConfig getFipsDiscoveryServiceConfig() {
        // No FIPS endpoint is defined here, so callers receive null rather than a config.
        return null;
    }

    @Override
    public DiscoveryServiceConfig getHsmDiscoveryServiceConfig() {
        // Likewise, the HSM lookup yields no config.
        return null;
    }

    @Override
    public DiscoveryServiceConfig getSingaporeDiscoveryServiceConfig() {
        String preProductionUrl = "https://mtp-apse1.preprod.staging-backend.example/discovery/api/v1";
        String preProductionCluster = "sdk_apse1_preprod";

        String productionUrl = "https://mtp-apse1.backend.example/discovery/api/v1";
        String productionCluster = "sdk_apse1_production";

        return createConfig(preProductionUrl, preProductionCluster, productionUrl, productionCluster);
    }

    /**
     * Builds the config in two passes. It first sets URL and cluster from the debug or production
     * pair, then re-reads that URL to use as the fallback for the system-property override.
     */
    public DiscoveryServiceConfig createConfig(String preProductionUrl,
                                               String preProductionCluster,
                                               String productionUrl,
                                               String productionCluster) {
        DiscoveryServiceConfig.Builder builder = DiscoveryServiceConfig.builder();
        if (buildConfig.isDebug()) {
            builder.setDiscoveryUrl(preProductionUrl);
            builder.setCluster(preProductionCluster);
        } else {
            builder.setDiscoveryUrl(productionUrl);
            builder.setCluster(productionCluster);
        }
        // builder.build() is called here only to read back the URL chosen above. Example: in a
        // release build with the property unset, the result is productionUrl and
        // productionCluster. With the property set, the property's URL is paired with
        // productionCluster.
        builder.setDiscoveryUrl(System.getProperty(DiscoveryServiceConfig.DISCOVERY_URL_SETTING, builder.build().getDiscoveryUrl()));
        return builder.build();
    }
}
