package com.peltara.riskyconfig;

public interface RiskyConfigProvider {
    RiskyConfigStatus getRiskyConfigStatus();
}
