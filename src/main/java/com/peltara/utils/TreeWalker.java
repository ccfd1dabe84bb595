package com.peltara.utils;

/**
 * Gives the children of a tree node.
 */
public interface TreeWalker<T> {
    Iterable<T> children(T node);
}
