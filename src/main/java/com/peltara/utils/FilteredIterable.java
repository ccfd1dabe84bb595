package com.peltara.utils;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterators;
import java.util.Iterator;

/**
 * The elements of an iterable that pass a predicate, evaluated lazily.
 */
public class FilteredIterable<T> extends FluentIterable<T> {
    public final Predicate<? super T> predicate;
    public final Iterable<T> source;

    public FilteredIterable(Predicate<? super T> predicate, Iterable<T> source) {
        this.predicate = predicate;
        this.source = source;
    }

    @Override
    public Iterator<T> iterator() {
        return Iterators.filter(source.iterator(), predicate);
    }
}
