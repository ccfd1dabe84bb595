package com.peltara.scan;

public interface OverridableHeuristic {
    int getPriority();

    boolean isOverridable();
}
