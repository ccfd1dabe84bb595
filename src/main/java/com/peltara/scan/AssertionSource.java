package com.peltara.scan;

import com.google.common.collect.FluentIterable;

/**
 * Chooses which of a resource's assertions a traversal looks at.
 */
public abstract class AssertionSource {
    public abstract Iterable<IAssertion> select(AssertionSet assertions);

    /** Only the assessments. */
    public static class FilteredAssertionSource extends AssertionSource {
        @Override
        public Iterable<IAssertion> select(AssertionSet assertions) {
            return FluentIterable.from(assertions).filter(a -> a instanceof HasAssessment);
        }
    }

    /** Every assertion. */
    public static class UnfilteredAssertionSource extends AssertionSource {
        @Override
        public Iterable<IAssertion> select(AssertionSet assertions) {
            return assertions;
        }
    }
}
