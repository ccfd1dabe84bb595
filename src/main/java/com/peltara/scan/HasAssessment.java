/*
 * Records that an assessment with a given id was made by a heuristic. It carries optional
 * heuristic and code-family version ids, plus server-only and published flags. The shorter
 * constructors chain to the full one, filling in empty ids, false for serverOnly and true for
 * published. equals and hashCode rest on id, heuristicId, codeFamilyVersionId and serverOnly only,
 * so the heuristic, the published flag and the attached context never affect identity.
 */
package com.peltara.scan;

import java.util.Optional;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asserts an assessment has been made.
 *
 */
public class HasAssessment implements IAssertion, ContextAware<IAssertionContext> {

    public static final int POLICY_TYPE_CODE = 1;

    public static final Logger LOG = LoggerFactory.getLogger(HasAssessment.class);

    /**
     * Set after construction through setAssertionContext and returned by getContext.
     */
    public IAssertionContext context;

    public final long id;

    public final IHeuristic heuristic;
    public final boolean serverOnly;
    /**
     * Must not be null, because equals calls equals on these Optionals.
     */
    public final Optional<Integer> heuristicId;
    public final Optional<Integer> codeFamilyVersionId;
    public final boolean published;

    /**
     * constructor for creating a HasAssessment that is not server only and has no heuristic id
     * or code family version id
     */
    public HasAssessment(long id, IHeuristic heuristic) {
        this(id, heuristic, Optional.<Integer>empty(), Optional.<Integer>empty(), false);
    }

    /**
     * constructor for instantiating a published HasAssessment object
     */
    public HasAssessment(long id, IHeuristic heuristic, Optional<Integer> heuristicId, Optional<Integer> codeFamilyVersionId, boolean serverOnly) {
        this(id, heuristic, heuristicId, codeFamilyVersionId, serverOnly, true);
    }

    /**
     * constructor for instantiating a HasAssessment object
     */
    public HasAssessment(long id, IHeuristic heuristic, Optional<Integer> heuristicId, Optional<Integer> codeFamilyVersionId, boolean serverOnly, boolean published) {
        this.id = id;
        this.heuristic = heuristic;
        this.heuristicId = heuristicId;
        this.codeFamilyVersionId = codeFamilyVersionId;
        this.serverOnly = serverOnly;
        this.published = published;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof HasAssessment) {
            HasAssessment l = (HasAssessment) o;
            // Two instances with the same id and ids but different heuristics, published flags or
            // contexts are equal.
            if (this.id != l.id
                    || !this.heuristicId.equals(l.heuristicId)
                    || !this.codeFamilyVersionId.equals(l.codeFamilyVersionId)
                    || this.serverOnly != l.serverOnly) {
                return false;
            }

            return true;
        }
        return false;
    }

    public Optional<Integer> getCodeFamilyVersionId() {
        return codeFamilyVersionId;
    }

    @Override
    public IAssertionContext getContext(Class<IAssertionContext> context) {
        // The class argument is ignored; the stored context is returned whatever is requested.
        return this.context;
    }

    public IHeuristic getHeuristic() {
        return heuristic;
    }

    public Optional<Integer> getHeuristicId(){
        return heuristicId;
    }

    public long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // The hash uses the fields equals compares, so setAssertionContext leaves it unchanged.
        return new HashCodeBuilder(51, 663).
                append(id)
                .append(heuristicId)
                .append(codeFamilyVersionId)
                .append(serverOnly)
                .hashCode();
    }

    /**
     * Whether the assessment is marked as published
     * @return <code>true</code> if the assessment is marked as published
     */
    public boolean isPublished() {
        return published;
    }

    public boolean isServerOnly() {
        return serverOnly;
    }

    @Override
    public void setAssertionContext(IAssertionContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // Example: id 1459 with no heuristic prints "has assessment id=1459 via unknown
        // heuristic".
        StringBuilder out = new StringBuilder()
                .append("has assessment id=")
                .append(id);
        if (heuristic != null) {
            out.append(" ")
                    .append(heuristic);
        } else {
            out.append(" via unknown heuristic");
        }
        return out.toString();
    }

    @Override
    public boolean wants(Class<? extends IAssertionContext> context) {
        // Exact class match only, so subclasses of these two context types are not wanted.
        boolean wants = context.equals(SignatureContext.class) || context.equals(MetadataAssertionContext.class);
        return wants;

    }

}
