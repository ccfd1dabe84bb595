package com.peltara.utils;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a tree breadth first and yields one group per level: the root, then its children, then
 * their children, and so on.
 */
public class LevelIterable<T> extends FluentIterable<FluentIterable<T>> {
    public final TreeWalker<T> walker;
    public final T root;

    public LevelIterable(TreeWalker<T> walker, T root) {
        this.walker = walker;
        this.root = root;
    }

    @Override
    public Iterator<FluentIterable<T>> iterator() {
        return new Iterator<FluentIterable<T>>() {
            List<T> level = ImmutableList.of(root);

            @Override
            public boolean hasNext() {
                return !level.isEmpty();
            }

            @Override
            public FluentIterable<T> next() {
                if (level.isEmpty()) {
                    throw new NoSuchElementException();
                }
                List<T> current = level;
                List<T> nextLevel = new ArrayList<T>();
                for (T node : current) {
                    for (T child : walker.children(node)) {
                        nextLevel.add(child);
                    }
                }
                level = nextLevel;
                return FluentIterable.from(current);
            }
        };
    }
}
