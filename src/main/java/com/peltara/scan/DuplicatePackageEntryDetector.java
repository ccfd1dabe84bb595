/*
 * Flags archive entry names seen more than once within one resource. check is called for each
 * entry, and the first occurrence of a name is only recorded. Each repeat records a HasAssessment
 * with id 1459 plus a DuplicateEntryAssertion against the resource given at construction. Both
 * share one AssertionContext built from the entry's metadata.
 */
package com.peltara.scan;

import java.util.HashSet;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

import com.peltara.definition.v3.AssertionContext;

/**
 * Detects duplicate entries in archive files.
 */
public class DuplicatePackageEntryDetector extends PrioritizedHeuristic implements IHeuristic, EntryChecker {

    public static final int DUPLICATE_PACKAGE_PATH_ASSESSMENT_ID = 1459;

    public DuplicatePackageEntryDetector(IScanContext context, IScannableResource resource) {
        super(3);
        this.context = context;
        this.resource = resource;
    }

    public final IScannableResource resource;
    public final IScanContext context;
    public final HashSet<String> seenPaths = new HashSet<String>();


    @Override
    public boolean check(String zipEntryName, ResourceMetadata metadata) {
        boolean duplicate = false;

        // Names match exactly as strings; for names a, b, a the results are false, false, true.
        if (seenPaths.contains(zipEntryName)){
            duplicate = true;
            AssertionContext action = new AssertionContext(metadata);
            // Empty heuristic id, code family version id 1459 and not server only; the
            // five-argument constructor marks it published.
            HasAssessment t = new HasAssessment(DUPLICATE_PACKAGE_PATH_ASSESSMENT_ID, this, Optional.<Integer>empty(), Optional.<Integer>of(DUPLICATE_PACKAGE_PATH_ASSESSMENT_ID), false);
            t.setAssertionContext(action);
            context.assertThat(resource, t);
            ContextAssertion contextAssertion = new DuplicateEntryAssertion();
            contextAssertion.context = action;
            context.assertThat(resource, contextAssertion);
        }
        seenPaths.add(zipEntryName);

        return duplicate;
    }

    @Override
    public void evaluate(IScannableResource resource, IScanContext context) {
        throw new NotImplementedException("evaluate is not implemented at this time");
    }

}
