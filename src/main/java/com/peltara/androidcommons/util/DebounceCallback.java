package com.peltara.androidcommons.util;

public interface DebounceCallback {
    void execute();
}
