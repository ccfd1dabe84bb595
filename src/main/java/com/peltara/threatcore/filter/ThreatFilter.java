package com.peltara.threatcore.filter;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.IThreatData;

import java.util.List;

/**
 * Decides which threats and classifications the user is warned about.
 */
public class ThreatFilter {
    /**
     * A threat the user chose to ignore is not warned about.
     */
    public boolean isWarnableThreat(IThreatData threat) {
        return !threat.isUserIgnored();
    }

    /**
     * @return the first known classification of the list, UNKNOWN when it holds none
     */
    public Classification getFirstWarnableClassification(List<Classification> classifications) {
        if (classifications != null) {
            for (Classification classification : classifications) {
                if (classification != null && classification != Classification.UNKNOWN) {
                    return classification;
                }
            }
        }
        return Classification.UNKNOWN;
    }
}
