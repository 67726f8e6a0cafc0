// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.models;

public class InferenceModel {
    public static class InferenceResult {
    }
}
