package com.peltara.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A byte pattern and the listeners told when it matches.
 */
public class Pattern {
    public final byte[] bytes;
    public final List<MatchListener> listeners = new ArrayList<MatchListener>();

    public Pattern(byte[] bytes) {
        this.bytes = bytes;
    }
}
