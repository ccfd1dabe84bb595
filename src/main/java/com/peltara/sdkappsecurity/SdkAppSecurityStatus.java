package com.peltara.sdkappsecurity;

import java.util.List;

/**
 * The malicious apps and files app security knows of.
 */
public interface SdkAppSecurityStatus {
    List<App> getMaliciousApps();

    List<File> getMaliciousFiles();

    boolean isSafe();

    enum Classification {
        UNKNOWN, RISKWARE, ROOT_ENABLER, ADWARE, CHARGEWARE, DATA_LEAK, HACKING_TOOL, INFORMATIONAL,
        NON_MOBILE_THREAT, PROXY, FRAUDWARE, TROJAN, WORM, VIRUS, EXPLOIT, BACKDOOR, BOT, TOLL_FRAUD,
        APP_DROPPER, CLICK_FRAUD, SPAM, BANKING_TROJAN, CODE_LOADER, CRYPTO_STEALER, DATALOGGER, FAKE_APP,
        MALWARE_PACKER, MESSAGE_RELAY, MINEWARE, PHISHING, RANSOMWARE, SCAREWARE, SCREEN_LOCKER, SPYWARE,
        SURVEILLANCE, VULNERABILITY
    }

    enum Severity {
        NONE, LOW, MEDIUM, HIGH
    }

    enum ResponseKind {
        ALERT, IGNORE, MONITOR, QUARANTINE, REMOVE, UPDATE, NONE
    }

    interface App {
        String getPackageName();

        String getAppName();

        String getUri();

        String getSigner();

        String getPath();

        String getVersion();

        List<Classification> getClassifications();

        String getGuid();

        long getDetectedAt();

        Long getResolvedAt();

        Severity getSeverity();

        ResponseKind getResponseKind();

        boolean isKnown();
    }

    interface File {
        String getFilePath();

        String getFileName();

        List<Classification> getClassifications();

        String getGuid();

        long getDetectedAt();

        Long getResolvedAt();

        Severity getSeverity();

        ResponseKind getResponseKind();

        boolean isKnown();
    }
}
