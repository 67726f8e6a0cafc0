// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.StateSplit;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.vm.ci.meta.JavaKind;

/** Stores the value into the array element at the index. */
public class StoreIndexedNode extends FixedWithNextNode implements StateSplit {
    public static final NodeClass<StoreIndexedNode> TYPE = NodeClass.create(StoreIndexedNode.class);

    private ValueNode arrayValue;
    private ValueNode index;
    private JavaKind elementKind;
    private ValueNode value;
    private FrameState stateAfter;

    /**
     * Ignores boundsCheck and storeCheck here; the compiler's node keeps both as guards of the
     * store.
     */
    public StoreIndexedNode(ValueNode array, ValueNode index, GuardingNode boundsCheck, GuardingNode storeCheck, JavaKind elementKind, ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.arrayValue = array;
        this.index = index;
        this.elementKind = elementKind;
        this.value = value;
    }

    @Override
    public FrameState stateAfter() {
        return stateAfter;
    }

    @Override
    public void setStateAfter(FrameState x) {
        stateAfter = x;
    }

    public ValueNode array() { return arrayValue; }

    public ValueNode index() {
        return index;
    }

    public ValueNode value() {
        return value;
    }
}
