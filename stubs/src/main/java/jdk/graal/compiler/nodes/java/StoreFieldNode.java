// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaField;

public class StoreFieldNode extends AccessFieldNode {
    public static final NodeClass<StoreFieldNode> TYPE = NodeClass.create(StoreFieldNode.class);


    public Object field() {
        return null;
    }

    public ValueNode value() {
        return null;
    }


    public Object stateAfter() {
        return null;
    }


    public void setNext(Object arg0) {
    }

    public void replaceAndDelete(Object arg0) {
    }
    public StoreFieldNode(ValueNode object, ResolvedJavaField field, ValueNode value) {
        this(object, field, value, null);
    }

    public StoreFieldNode(ValueNode arg0, ResolvedJavaField arg1, ValueNode arg2, FrameState arg3) {
        super(TYPE, StampFactory.forVoid());
    }

    public StoreFieldNode(ValueNode object, ResolvedJavaField field, ValueNode value, FrameState stateAfter, boolean volatileAccess) {
        this(object, field, value, stateAfter);
    }
}
