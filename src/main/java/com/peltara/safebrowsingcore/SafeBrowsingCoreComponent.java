package com.peltara.safebrowsingcore;

import com.peltara.safebrowsingcore.internal.SafeBrowsingUsageInitializer;
import com.peltara.safebrowsingcore.lookoutpcp.internal.networking.NetworkClient;
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonTypeAggregator;

/** The parts of safe browsing that the SDK hands in. */
public interface SafeBrowsingCoreComponent {
    SafeBrowsingSettingStore safeBrowsingSettingStore();

    SafeBrowsingConfigurationProvider safeBrowsingConfigurationProvider();

    PcpWebContentGroupProvider pcpWebContentGroupProvider();

    MaliciousUrlHandler maliciousUrlHandler();

    BlockingProvider blockingProvider();

    SafeBrowsingWhitelistProvider safeBrowsingWhitelistProvider();

    NetworkClient pcpDnsOverTlsClient();

    SafeBrowsingApplicationNameProvider safeBrowsingApplicationNameProvider();

    SkiplistDomainsProvider skipListDomainProvider();

    UnsafeUrlListener unsafeUrlListener();

    URLCategoriesResolver urlCategoryResolver();

    SafeBrowsingInitializer safeBrowsingInitializer();

    SafeBrowsingPreferencesInitializer safeBrowsingPreferencesInitializer();

    SafeBrowsingPausedReasonTypeAggregator safeBrowsingPausedReasonTypeAggregator();

    SafeBrowsingUsageInitializer safeBrowsingUsageInitializer();
}
