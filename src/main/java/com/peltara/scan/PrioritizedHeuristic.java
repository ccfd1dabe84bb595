package com.peltara.scan;

/**
 * Base of the heuristics: a priority used to order their assertions. Not overridable unless a
 * subclass says so.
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
        return false;
    }
}
