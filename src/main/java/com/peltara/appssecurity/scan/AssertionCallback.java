package com.peltara.appssecurity.scan;

import com.peltara.scan.IHeuristic;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;

/**
 * The heuristic of assertions replayed from the security database (stored assessments); it
 * evaluates nothing itself.
 */
public class AssertionCallback implements IHeuristic {
    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
    }
}
