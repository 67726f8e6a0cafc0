// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.pltgot;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;

/** The target of a call made through the global offset table. */
public class SubstrateGOTCallTargetNode extends IndirectCallTargetNode {
    public static final NodeClass<SubstrateGOTCallTargetNode> TYPE = NodeClass.create(SubstrateGOTCallTargetNode.class);

    public SubstrateGOTCallTargetNode() {
        super(TYPE, StampFactory.forVoid());
    }
}
