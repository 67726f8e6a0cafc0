// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.spi.LoweringTool;

public class LoadFieldNode extends AccessFieldNode {
    protected LoadFieldNode(NodeClass<? extends LoadFieldNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public void lower(LoweringTool arg0) {
    }


    public ResolvedJavaField field() {
        return field;
    }


    /**
     * Returns null in this stub; the compiler's create builds the load node.
     */
    public static LoadFieldNode create(Object arg0, Object arg1, ResolvedJavaField arg2) {
        return null;
    }

    public static LoadFieldNode create(Object assumptions, ValueNode object, ResolvedJavaField field, boolean volatileAccess) {
        return create(assumptions, object, field);
    }
}
