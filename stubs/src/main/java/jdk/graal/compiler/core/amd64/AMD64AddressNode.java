// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.amd64;

import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.vm.ci.meta.JavaKind;

/** An AMD64 address: base + index * stride + displacement, either of base and index may be absent. */
public class AMD64AddressNode extends AddressNode implements LIRLowerable {
    public static final NodeClass<AMD64AddressNode> TYPE = NodeClass.create(AMD64AddressNode.class);

    protected ValueNode base;
    protected ValueNode index;
    protected Stride stride;
    protected int displacement;

    public AMD64AddressNode(ValueNode base, ValueNode index) {
        this(TYPE, base, index, Stride.S1);
    }

    protected AMD64AddressNode(NodeClass<? extends AMD64AddressNode> c, ValueNode base, ValueNode index, Stride stride) {
        super(c, StampFactory.forKind(JavaKind.Long));
        this.base = base;
        this.index = index;
        this.stride = stride;
    }

    @Override
    public ValueNode getBase() {
        return base;
    }

    public ValueNode getIndex() {
        return index;
    }

    public Stride getStride() {
        return stride;
    }

    public int getDisplacement() {
        return displacement;
    }

    /** Emits the memory operand; only a back end can. */
    @Override
    public void generate(NodeLIRBuilderTool gen) {
        // The compiler's node sets an AMD64 address value as its result; this stub always throws.
        throw new UnsupportedOperationException("addresses are emitted by a back end");
    }
}
