// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.classinitialization;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

public class EnsureClassInitializedNode extends FixedWithNextNode {
    protected EnsureClassInitializedNode(NodeClass<? extends EnsureClassInitializedNode> c, Stamp stamp) {
        super(c, stamp);
    }



    public ResolvedJavaType constantTypeOrNull(Object arg0) {
        return null;
    }
}
