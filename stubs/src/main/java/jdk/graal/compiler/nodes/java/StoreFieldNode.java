// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;

import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaField;

public class StoreFieldNode extends AccessFieldNode {
    public static final NodeClass<StoreFieldNode> TYPE = NodeClass.create(StoreFieldNode.class);


    private ValueNode value;
    private FrameState stateAfter;
    private MemoryOrderMode memoryOrder = MemoryOrderMode.PLAIN;

    public ResolvedJavaField field() {
        return field;
    }

    public ValueNode value() {
        return value;
    }


    public FrameState stateAfter() {
        return stateAfter;
    }

    public MemoryOrderMode getMemoryOrder() {
        return memoryOrder;
    }


    public StoreFieldNode(ValueNode object, ResolvedJavaField field, ValueNode value) {
        this(object, field, value, null);
    }

    public StoreFieldNode(ValueNode arg0, ResolvedJavaField arg1, ValueNode arg2, FrameState arg3) {
        super(TYPE, StampFactory.forVoid());
        this.object = arg0;
        this.field = arg1;
        this.value = arg2;
        this.stateAfter = arg3;
    }

    public StoreFieldNode(ValueNode object, ResolvedJavaField field, ValueNode value, FrameState stateAfter, MemoryOrderMode memoryOrder) {
        this(object, field, value, stateAfter);
        this.memoryOrder = memoryOrder;
    }

    /**
     * Ignores volatileAccess, so the order stays PLAIN; the compiler's node makes a volatile
     * store.
     */
    public StoreFieldNode(ValueNode object, ResolvedJavaField field, ValueNode value, FrameState stateAfter, boolean volatileAccess) {
        this(object, field, value, stateAfter);
    }
}
