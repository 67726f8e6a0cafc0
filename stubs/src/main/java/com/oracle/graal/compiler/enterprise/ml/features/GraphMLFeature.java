// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features;

/** One feature of a graph for the profile inference models: the value it was made with. */
public class GraphMLFeature<T> {
    protected final T value;

    public GraphMLFeature(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** Appends the values the model reads for this feature; categories are those of an encoded feature. */
    protected void addToFeatureList(java.util.List<Float> features, java.util.List<String> categories) {
    }
}
