package com.peltara.policymanager;

/**
 * The policy manager's parts on the component root.
 */
public interface PolicyManagerComponent {
    PolicyManager policyManager();

    PolicyManagerProvider policyManagerProvider();

    /** Discovery name of the policy OTA service. */
    String policyDownloaderOtaServiceName();
}
