/*
 * Maps the knowledge base's response kinds and threat classifications onto the event message enums
 * that SecurityEventComposer fills in. Both converters are static and keep no state; the
 * injectable no-arg constructor lets dependency injection create instances even though the methods
 * need none.
 */
package com.peltara.appssecurity.security.events;

import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.security.events.enums.Classification;
import com.peltara.security.events.enums.Response;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import javax.inject.Inject;

public final class SecurityEventEnumConverter {
    public static final Logger logger = LoggerFactory.getLogger(SecurityEventEnumConverter.class);

    /**
     * Compares the argument with equals against each listed ResponseKind in turn, and any other
     * value falls through to Response.NO_ACTION. A null argument throws NullPointerException,
     * because equals is called on it.
     */
    public static Response convert(final ResponseKind threatNetResponse) {
        return threatNetResponse.equals(ResponseKind.ALERT) ? Response.ALERT :
                threatNetResponse.equals(ResponseKind.IGNORE) ? Response.IGNORE :
                 threatNetResponse.equals(ResponseKind.IGNORED_SCAN)  ? Response.IGNORED_SCAN :
                 threatNetResponse.equals(ResponseKind.MONITOR)  ? Response.MONITOR :
                 threatNetResponse.equals(ResponseKind.QUARANTINE)  ? Response.QUARANTINE :
                 threatNetResponse.equals(ResponseKind.REMOVE)  ? Response.REMOVE :
                 threatNetResponse.equals(ResponseKind.UPDATE)  ? Response.UPDATE :
                 threatNetResponse.equals(ResponseKind.UNIGNORE) ? Response.UNIGNORE :
                 threatNetResponse.equals(ResponseKind.NO_ASSESSMENT) ? Response.NO_ASSESSMENT :
                 Response.NO_ACTION ;
    }

    public static Classification convert(final ThreatClassification classification) {
        // The classification is first normalized through SecurityUtils.KnownClassification.from.
        // The switch then maps each known constant one to one by name, except TC_SPYWARE, which
        // becomes SPY.
        SecurityUtils.KnownClassification knownClassification = SecurityUtils.KnownClassification.from(classification);

        switch(knownClassification) {
            case TC_ADWARE:
                return Classification.ADWARE;
            case TC_APP_DROPPER:
                return Classification.APP_DROPPER;
            case TC_BACKDOOR:
                return Classification.BACKDOOR;
            case TC_BANKING_TROJAN:
                return Classification.BANKING_TROJAN;
            case TC_BOT:
                return Classification.BOT;
            case TC_CHARGEWARE:
                return Classification.CHARGEWARE;
            case TC_CLICK_FRAUD:
                return Classification.CLICK_FRAUD;
            case TC_CODE_LOADER:
                return Classification.CODE_LOADER;
            case TC_CRYPTO_STEALER:
                return Classification.CRYPTO_STEALER;
            case TC_DATA_LEAK:
                return Classification.DATA_LEAK;
            case TC_DATALOGGER:
                return Classification.DATALOGGER;
            case TC_EXPLOIT:
                return Classification.EXPLOIT;
            case TC_FAKE_APP:
                return Classification.FAKE_APP;
            case TC_FRAUDWARE:
                return Classification.FRAUDWARE;
            case TC_HACKING_TOOL:
                return Classification.HACKING_TOOL;
            case TC_INFORMATIONAL:
                return Classification.INFORMATIONAL;
            case TC_MALWARE_PACKER:
                return Classification.MALWARE_PACKER;
            case TC_MESSAGE_RELAY:
                return Classification.MESSAGE_RELAY;
            case TC_MINEWARE:
                return Classification.MINEWARE;
            case TC_NON_MOBILE_THREAT:
                return Classification.NON_MOBILE_THREAT;
            case TC_PHISHING:
                return Classification.PHISHING;
            case TC_PROXY:
                return Classification.PROXY;
            case TC_RANSOMWARE:
                return Classification.RANSOMWARE;
            case TC_RISKWARE:
                return Classification.RISKWARE;
            case TC_ROOT_ENABLER:
                return Classification.ROOT_ENABLER;
            case TC_SCAREWARE:
                return Classification.SCAREWARE;
            case TC_SCREEN_LOCKER:
                return Classification.SCREEN_LOCKER;
            case TC_SPAM:
                return Classification.SPAM;
            case TC_SPYWARE:
                return Classification.SPY;
            case TC_SURVEILLANCE:
                return Classification.SURVEILLANCE;
            case TC_TOLL_FRAUD:
                return Classification.TOLL_FRAUD;
            case TC_TROJAN:
                return Classification.TROJAN;
            case TC_VULNERABILITY:
                return Classification.VULNERABILITY;
            case TC_VIRUS:
                return Classification.VIRUS;
            case TC_WORM:
                return Classification.WORM;
            // Classifications without a case here are logged and reported as UNKNOWN_RISKWARE, so
            // an unmatched value still produces an event instead of an exception.
            default:
                logger.error("Unknown threat classification: " + classification.toString());
                return Classification.UNKNOWN_RISKWARE;
        }
    }

    /**
     * Public no-arg constructor for injection; no state is initialized.
     */
    @Inject
    public SecurityEventEnumConverter() {}
}
