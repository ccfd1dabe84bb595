package com.peltara.threatcore.localdetection;

/**
 * Gate that local threat detectors (root detection, risky configuration) check before they store
 * threats of their own. Threat core sets no condition of its own: a mode that needs one registers
 * its own instance among the component root's mode dependencies.
 */
public class LocalDetectionPreconditions {
    public boolean arePreconditionsMet() {
        return true;
    }
}
