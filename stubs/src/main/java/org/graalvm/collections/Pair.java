// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

import java.util.Objects;

/** Two values, either of which may be null. */
public final class Pair<L, R> {
    private static final Pair<Object, Object> EMPTY = new Pair<>(null, null);

    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Two nulls make a new pair here; the library returns its one shared empty pair.
     */
    public static <L, R> Pair<L, R> create(L left, R right) {
        return new Pair<>(left, right);
    }

    public static <L, R> Pair<L, R> createLeft(L left) {
        return new Pair<>(left, null);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pair<?, ?> other && Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
