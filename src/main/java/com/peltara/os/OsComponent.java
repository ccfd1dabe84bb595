package com.peltara.os;

public interface OsComponent {
    OsFeatureGroupProvider providesOsFeatureGroupProvider();
}
