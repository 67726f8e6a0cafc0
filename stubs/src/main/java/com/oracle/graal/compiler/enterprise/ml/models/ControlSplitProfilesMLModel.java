// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.models;

public interface ControlSplitProfilesMLModel {

    public static class NodeProbabilities {
    }
}
