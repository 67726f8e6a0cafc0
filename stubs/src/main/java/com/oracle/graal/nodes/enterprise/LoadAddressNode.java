// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.vm.ci.meta.JavaKind;

/** Computes an address without accessing the memory there. */
public class LoadAddressNode extends FloatingNode {
    public static final NodeClass<LoadAddressNode> TYPE = NodeClass.create(LoadAddressNode.class);

    public LoadAddressNode() {
        super(TYPE, StampFactory.forKind(JavaKind.Long));
    }
}
