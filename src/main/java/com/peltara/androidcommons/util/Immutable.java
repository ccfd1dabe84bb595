package com.peltara.androidcommons.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unmodifiable collections of the given elements.
 */
public final class Immutable {
    private Immutable() {
    }

    @SafeVarargs
    public static <T> List<T> newList(T... elements) {
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }

    @SafeVarargs
    public static <T> Set<T> newSet(T... elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
