package com.peltara.detection;

import java.util.Optional;

/**
 * What a policy table asserts when one of its entries matches: type 1 is an assessment with the
 * given id.
 */
public class AssertionDefinition {
    public final int type;
    public final long id;
    public final Optional<Integer> heuristicId;
    public final Optional<Integer> codeFamilyVersionId;
    public final boolean serverOnly;
    public final boolean assertable;

    public AssertionDefinition(int type, long id, Optional<Integer> heuristicId, Optional<Integer> codeFamilyVersionId,
            boolean serverOnly, boolean assertable) {
        this.type = type;
        this.id = id;
        this.heuristicId = heuristicId;
        this.codeFamilyVersionId = codeFamilyVersionId;
        this.serverOnly = serverOnly;
        this.assertable = assertable;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public Optional<Integer> getHeuristicId() {
        return heuristicId;
    }

    public Optional<Integer> getCodeFamilyVersionId() {
        return codeFamilyVersionId;
    }

    public boolean isServerOnly() {
        return serverOnly;
    }

    public boolean isAssertable() {
        return assertable;
    }

    public Long getPrimaryId() {
        return id;
    }
}
