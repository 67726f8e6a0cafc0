// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.feature;

/** Names, by its fully qualified class name, a feature that the builder loads. */
public interface AutomaticallyRegisteredFeatureServiceRegistration {
    String getClassName();
}
