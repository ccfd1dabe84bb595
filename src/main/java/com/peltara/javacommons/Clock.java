package com.peltara.javacommons;

/**
 * Wall clock that tests can replace.
 */
public class Clock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
