// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.jdk;

import jdk.graal.compiler.nodes.extended.PublishWritesNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;

public class SubstrateObjectCloneWithExceptionNode {

    public Object getObject() {
        return null;
    }

    public Object stateAfter() {
        return null;
    }

    public void replaceAtMatchingUsages(NewArrayNode arg0, Object arg1) {
    }

    public void replaceAtUsages(PublishWritesNode arg0) {
    }
}
