// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

/** How a map or set compares its keys. */
public abstract class Equivalence {
    public static final Equivalence DEFAULT = new Equivalence() {
        @Override
        public boolean equals(Object a, Object b) {
            return a.equals(b);
        }

        @Override
        public int hashCode(Object o) {
            return o.hashCode();
        }
    };

    public static final Equivalence IDENTITY = new Equivalence() {
        @Override
        public boolean equals(Object a, Object b) {
            return a == b;
        }

        @Override
        public int hashCode(Object o) {
            return System.identityHashCode(o);
        }
    };

    protected Equivalence() {
    }

    public abstract boolean equals(Object a, Object b);

    public abstract int hashCode(Object o);
}
