// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.features.provider;

public class AbstractFeatureProvider<T, U> {
}
