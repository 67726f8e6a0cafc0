// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.flow.builder.TypeFlowBuilder;
import com.oracle.graal.vector.replacements.CopyOfNode;
import jdk.graal.compiler.nodes.ValueNode;

public class MethodTypeFlowBuilder {

    public static class TypeFlowsOfNodes {

        public TypeFlowBuilder lookup(ValueNode arg0) {
            return null;
        }

        public Object getPredicate() {
            return null;
        }

        public void add(CopyOfNode arg0, TypeFlowBuilder arg1) {
        }
    }
}
