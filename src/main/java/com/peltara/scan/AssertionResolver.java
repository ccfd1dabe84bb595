/*
 * Resolves which assertions a scan recorded for a resource and everything beneath it, and in what
 * order. Every public method builds an AssertionTraversal from the root resource, a scan context
 * and one of the two shared sources, then calls collectAssertions. In that call the walker yields
 * groups of resources. Each resource's assertions from the context pass through the source's
 * select step and are paired with that resource. Each group's pairs are sorted, and only pairs
 * whose heuristic is overridable survive. The IAssertion variants then project each
 * ResourcedAssertion back to its bare assertion.
 */
package com.peltara.scan;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.utils.FilteredIterable;
import com.peltara.utils.LevelIterable;
import com.peltara.utils.TreeWalker;
import com.peltara.utils.tuple.Pair;

import java.util.Comparator;

public class AssertionResolver {

    /**
     * Shared by every traversal; the chosen source's select step decides which of a resource's
     * recorded assertions enter the ordering at all.
     */
    public static final AssertionSource.FilteredAssertionSource FILTERED_SOURCE = new AssertionSource.FilteredAssertionSource();
    public static final AssertionSource.UnfilteredAssertionSource UNFILTERED_SOURCE = new AssertionSource.UnfilteredAssertionSource();

    /**
     * get a list of assertions for the resource and its descendants in the scan context
     */
    public Iterable<IAssertion> getAllAssertions(IScannableResource resource, IScanContext scanContext) {
        // compose applies ResourcedAssertionFunction first and then takes the right element of the
        // pair it returns, which is the assertion itself.
        return AssertionTraversal.collectAssertions(new AssertionTraversal(FILTERED_SOURCE, scanContext, resource))
                .transform(Functions.compose(Pair.<IResourceLocator, IAssertion>rightGetter(), new ResourcedAssertionFunction()));
    }

    /**
     * get a list of unfiltered assertions for the resource and its descendants in the scan context
     */
    public Iterable<IAssertion> getAllAssertionsUnfiltered(IScannableResource resource, IScanContext scanContext) {
        // Same as getAllAssertions but with the unfiltered source; the overridable-heuristic
        // filter and the per-group sort still apply afterwards.
        return AssertionTraversal.collectAssertions(new AssertionTraversal(UNFILTERED_SOURCE, scanContext, resource))
                .transform(Functions.compose(Pair.<IResourceLocator, IAssertion>rightGetter(), new ResourcedAssertionFunction()));
    }

    /**
     * get a list of resourced assertions for the resource and its descendants in the scan context
     */
    public Iterable<ResourcedAssertion> getAllResourcedAssertions(IScannableResource resource, IScanContext scanContext) {
        return AssertionTraversal.collectAssertions(new AssertionTraversal(FILTERED_SOURCE, scanContext, resource));
    }

    /**
     * get a list of unfiltered resourced assertions for the resource and its descendants in the scan context
     */
    public Iterable<ResourcedAssertion> getAllResourcedAssertionsUnfiltered(IScannableResource resource, IScanContext scanContext) {
        return AssertionTraversal.collectAssertions(new AssertionTraversal(UNFILTERED_SOURCE, scanContext, resource));
    }

    /**
     * get the first relevant assertion for the given resource and scan context
     */
    public IAssertion getAssertion(IScannableResource resource, IScanContext scanContext) {
        // Groups are sorted before filtering, so the first element is the highest-ranked
        // overridable assertion of the first group that has one; null when no assertion passes.
        return AssertionTraversal.collectAssertions(new AssertionTraversal(FILTERED_SOURCE, scanContext, resource)).transform(Functions.compose(Pair.<IResourceLocator, IAssertion>rightGetter(), new ResourcedAssertionFunction()))
                .first().orNull();

    }

    /**
     * Same choice as getAssertion, but keeps the pairing with the resource; null when nothing
     * passes.
     */
    public ResourcedAssertion getResourcedAssertion(IScannableResource resource, IScanContext scanContext) {
        return AssertionTraversal.collectAssertions(new AssertionTraversal(FILTERED_SOURCE, scanContext, resource))
                .first().orNull();
    }

    /**
     * Exposes the traversal's priority-then-severity ordering so callers can sort assertions the
     * same way the traversal does.
     */
    public static final Comparator<IAssertion> getAssertionSorter() {
        return AssertionTraversal.assertionOrdering;
    }

    /*
     * Walks the resource hierarchy from a root resource, collecting the assertions
     * of each group of resources sorted by priority and severity, and keeps only
     * those whose heuristic is overridable.
     */
    public static final class AssertionTraversal {

        /**
         * Read by the instance functions below, so one traversal is bound to one context, source
         * and root.
         */
        public final IScanContext context;
        public final AssertionSource assertionSource;
        public final IScannableResource resource;

        public AssertionTraversal(AssertionSource assertionSource, IScanContext context, IScannableResource resource) {
            this.resource = resource;
            this.context = context;
            this.assertionSource = assertionSource;
        }

        /**
         * Preconditions throws NullPointerException at once for a null root. Sorting happens only
         * within each group the LevelIterable yields, and groups keep the walker's order. So a
         * low-priority assertion in an earlier group still comes before a high-priority one in a
         * later group. Filtering runs after sorting and only removes pairs, so it never reorders
         * them.
         */
        public static FluentIterable<ResourcedAssertion> collectAssertions(AssertionTraversal traversal) {
            return new FilteredIterable<>(overridablePairPredicate,
                            new LevelIterable<>(childrenFunction, Preconditions.checkNotNull(traversal.resource))
                                    .transformAndConcat(traversal.sortedPairsFunction))
                            .transform(new ResourcedAssertionFromPair());
        }

        /**
         * An instance field rather than static because it reaches pairedAssertionsFunction, which
         * needs this traversal's context and source. toSortedList copies the group into an
         * immutable list ordered by pairOrdering, and equal keys keep their input order.
         */
        public final Function<FluentIterable<IScannableResource>, Iterable<Pair<IScannableResource, IAssertion>>> sortedPairsFunction = new Function<FluentIterable<IScannableResource>, Iterable<Pair<IScannableResource, IAssertion>>>() {
            @Override
            public Iterable<Pair<IScannableResource, IAssertion>> apply(FluentIterable<IScannableResource> resources) {
                return resources
                        .transformAndConcat(pairedAssertionsFunction)
                        .toSortedList(pairOrdering);
            }
        };

        public final Function<IScannableResource, Iterable<Pair<IScannableResource, IAssertion>>> pairedAssertionsFunction = new Function<IScannableResource, Iterable<Pair<IScannableResource, IAssertion>>>() {
            @Override
            public Iterable<Pair<IScannableResource, IAssertion>> apply(IScannableResource resource) {
                // Reads the context's assertions for this resource and lets the source select
                // among them. Each survivor is paired with the resource on the left, so the
                // resource is still known after the groups are flattened.
                return FluentIterable.from(assertionSource.select(context.getAssertionsFor(resource))).transform(Pair.<IScannableResource, IAssertion>leftPartial(resource));
            }
        };

        // this orders first by priority, then by severity
        // any having a priority will be ordered before any with null priority
        // any having a severity will be ordered before a null severity
        public static final Ordering<IAssertion> assertionOrdering =
                // highest numeric priority first
                Ordering.<Integer>natural().reverse().nullsLast().onResultOf(new Function<IAssertion, Integer>() {
                    @Override
                    public Integer apply(IAssertion assertion) {
                        // Example: assertions with priorities 5, null and 2 come out as 5, 2,
                        // null. Null stands for any assertion that is not a HasAssessment or whose
                        // heuristic is not an OverridableHeuristic.
                        if (assertion instanceof HasAssessment) {
                            IHeuristic heuristic = ((HasAssessment)assertion).getHeuristic();
                            if (heuristic instanceof OverridableHeuristic) {
                                return ((OverridableHeuristic) heuristic).getPriority();
                            }
                        }
                        return null;
                    }
                }).compound(
                        // highest numeric severity first
                        Ordering.<Integer>natural().reverse().nullsLast().onResultOf(new Function<IAssertion, Integer>() {
                            @Override
                            public Integer apply(IAssertion assertion) {
                                Integer severity = null;
                                if (assertion instanceof HasAssessment) {
                                    HasAssessment ha = (HasAssessment) assertion;
                                    // Severity is looked up in the shared KnowledgeBase by the
                                    // assertion's id on every comparison, with no caching, so
                                    // sorting n assertions makes on the order of n log n lookups.
                                    // An id with no assessment gives null and sorts last within
                                    // its priority. Example: two priority-5 assertions with
                                    // severities 3 and 7 order as 7, 3.
                                    Assessment assessment = KnowledgeBase.getInstance().getAssessmentById(ha.getId());
                                    if (assessment!= null) {
                                        severity = assessment.getSeverity().getValue();
                                    }
                                }
                                return severity;
                            }
                        })
                );

        public static final Comparator<Pair<IScannableResource, IAssertion>> pairOrdering = new Comparator<Pair<IScannableResource, IAssertion>>() {
            @Override
            public int compare(Pair<IScannableResource, IAssertion> left, Pair<IScannableResource, IAssertion> right) {
                // Compares only the assertions; the resource on the left never breaks a tie.
                return assertionOrdering.compare(left.right, right.right);
            }
        };

        public static final TreeWalker<IScannableResource> childrenFunction = new TreeWalker<IScannableResource>() {
            @Override
            public Iterable<IScannableResource> children(IScannableResource resource) {
                // Gives the walker each resource's direct children.
                return resource.getChildren();
            }
        };

        public static final Predicate<IAssertion> overridablePredicate = new Predicate<IAssertion>() {
            @Override
            public boolean apply(IAssertion assertion) {
                if (assertion instanceof HasAssessment){
                    HasAssessment hasAssessment = (HasAssessment) assertion;
                    // Any assertion that is not a HasAssessment, or whose heuristic is not an
                    // OverridableHeuristic, fails here.
                    OverridableHeuristic heuristic = hasAssessment.getHeuristic() instanceof OverridableHeuristic
                            ? (OverridableHeuristic) hasAssessment.getHeuristic() : null;
                    // only an overridable heuristic passes this predicate
                    if (heuristic != null && heuristic.isOverridable()) {
                        return true;
                    }
                }
                return false;
            }
        };

        public static final Predicate<Pair<IScannableResource, IAssertion>> overridablePairPredicate = new Predicate<Pair<IScannableResource, IAssertion>>() {
            @Override
            public boolean apply(Pair<IScannableResource, IAssertion> pair) {
                // Tests only the assertion; the resource it was paired with plays no part.
                return overridablePredicate.apply(pair.right);
            }

        };
    }
}
