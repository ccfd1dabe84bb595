package com.peltara.scan;

/**
 * Base of the heuristics: a priority used to order their assertions. Its assertions are
 * overridable (kept by the assertion resolver) unless a subclass says otherwise.
 */
public abstract class PrioritizedHeuristic implements IHeuristic, OverridableHeuristic {
    public final int priority;

    public PrioritizedHeuristic(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean isOverridable() {
        return true;
    }
}
