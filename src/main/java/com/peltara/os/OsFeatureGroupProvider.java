package com.peltara.os;

/** Whether the extended OS checks (the extended root detection scan) are enabled. */
public interface OsFeatureGroupProvider {
    boolean isEnabled();
}
