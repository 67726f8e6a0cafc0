// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;

/** Replaces the machine-independent base + offset addresses of a graph by those of the target. */
public class AddressLoweringByNodePhase extends BasePhase<CoreProviders> {
    /** Makes the target's address of a base and an offset. */
    public abstract static class AddressLowering {
        public abstract AddressNode lower(ValueNode base, ValueNode offset);
    }

    private final AddressLowering lowering;

    public AddressLoweringByNodePhase(AddressLowering lowering) {
        this.lowering = lowering;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        for (OffsetAddressNode address : graph.getNodes(OffsetAddressNode.TYPE).snapshot()) {
            AddressNode lowered = lowering.lower(address.getBase(), address.getOffset());
            address.replaceAtUsagesAndDelete(lowered);
        }
    }
}
