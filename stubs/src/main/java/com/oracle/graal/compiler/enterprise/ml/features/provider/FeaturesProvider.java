// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

/** The features recorded for the keys (nodes, methods or fields) of one kind. */
public class FeaturesProvider<T, U> {
    private final java.util.Map<T, U> features = new java.util.HashMap<>();

    /** Drops the features recorded so far. */
    public void clear() {
        features.clear();
    }
}
