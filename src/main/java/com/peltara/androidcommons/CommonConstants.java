package com.peltara.androidcommons;

/**
 * Constants shared by the SDK's modules.
 */
public final class CommonConstants {
    private CommonConstants() {
    }

    /** A module's state as the user sees it: green safe, yellow at risk, red threatened. */
    public enum ModuleStatus {
        GREEN, YELLOW, RED
    }
}
