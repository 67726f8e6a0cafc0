// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.amd64;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.phases.common.AddressLoweringByNodePhase;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.JavaKind;

/** Lowers addresses to AMD64 addresses, with the heap base as a node where compressed references need it. */
public class AMD64CompressAddressLowering extends AddressLoweringByNodePhase.AddressLowering {
    /** The register that holds the heap base. */
    public static class HeapBaseNode extends FloatingNode {
        public static final NodeClass<HeapBaseNode> TYPE = NodeClass.create(HeapBaseNode.class);

        private final Register heapBaseRegister;

        public HeapBaseNode(Register heapBaseRegister) {
            super(TYPE, StampFactory.forKind(JavaKind.Long));
            this.heapBaseRegister = heapBaseRegister;
        }
    }

    /** The address of {@code base + offset}, with the offset as its index. */
    @Override
    public AddressNode lower(ValueNode base, ValueNode offset) {
        return base.graph().unique(new AMD64AddressNode(base, offset));
    }
}
