package com.peltara.appssecurity.security.appintel;

import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;

/**
 * The heuristic of assessments the cloud scan (app intel) gave; it evaluates nothing itself.
 */
public class AppIntelHeuristic implements IHeuristic {
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
    }
}
