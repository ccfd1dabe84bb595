package com.peltara.detection;

import com.peltara.scan.HasAssessment;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.utils.MatchListener;
import com.peltara.utils.Pattern;

/**
 * Asserts the assessments of each pattern found in the scanned resource.
 */
public class ScanMatchListener implements MatchListener {
    public final RollingScanner scanner;
    public final IScanContext context;
    public final IScannableResource resource;

    public ScanMatchListener(RollingScanner scanner, IScanContext context, IScannableResource resource) {
        this.scanner = scanner;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public void matched(Pattern pattern, int offset) {
        if (!(pattern instanceof HashedPattern) || ((HashedPattern) pattern).assertions == null) {
            return;
        }
        for (AssertionDefinition d : ((HashedPattern) pattern).assertions) {
            if (d.getType() == 1) {
                context.assertThat(resource, new HasAssessment(d.getId(), scanner.containsPattern, d.getHeuristicId(),
                        d.getCodeFamilyVersionId(), d.isServerOnly(), d.isAssertable()));
            }
        }
    }
}
