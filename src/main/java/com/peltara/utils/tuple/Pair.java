package com.peltara.utils.tuple;

import com.google.common.base.Function;
import java.util.Objects;

/**
 * Two values.
 */
public class Pair<L, R> {
    public final L left;
    public final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Function<Pair<L, R>, R> rightGetter() {
        return pair -> pair.right;
    }

    /** Pairs each value it is given with the fixed left value. */
    public static <L, R> Function<R, Pair<L, R>> leftPartial(final L left) {
        return right -> new Pair<L, R>(left, right);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(left, p.left) && Objects.equals(right, p.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }
}
