// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.vm.ci.meta.JavaMethodProfile;

/** An indirect call of the image with the profile of the methods it reaches. */
public class SubstrateIndirectCallTargetNode extends IndirectCallTargetNode {
    private JavaMethodProfile methodProfile;

    protected SubstrateIndirectCallTargetNode(NodeClass<? extends SubstrateIndirectCallTargetNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public JavaMethodProfile getMethodProfile() {
        return methodProfile;
    }
}
