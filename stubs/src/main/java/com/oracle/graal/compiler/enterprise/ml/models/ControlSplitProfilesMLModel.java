// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.ml.models;

import java.util.ArrayList;
import jdk.graal.compiler.graph.Node;

public interface ControlSplitProfilesMLModel {

    public static class NodeProbabilities {
        public NodeProbabilities() {
        }

        public NodeProbabilities(ArrayList arg0, float[] arg1) {
        }

        public Object trueBranchProbabilities() {
            return null;
        }
    }
}
