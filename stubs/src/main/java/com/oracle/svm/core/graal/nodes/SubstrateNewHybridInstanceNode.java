// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

public class SubstrateNewHybridInstanceNode {
    public SubstrateNewHybridInstanceNode(Object arg0, ResolvedJavaType arg1, ValueNode arg2) {
    }

}
