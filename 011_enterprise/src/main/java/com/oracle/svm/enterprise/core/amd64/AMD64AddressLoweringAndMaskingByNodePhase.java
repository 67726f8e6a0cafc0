package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.graal.amd64.AMD64MemoryMaskingAddressUsagePolicy;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64AddressLowering;

import jdk.graal.compiler.core.amd64.AMD64AddressNode;
import jdk.graal.compiler.core.amd64.AMD64CompressAddressLowering;
import jdk.graal.compiler.core.common.type.AbstractObjectStamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.common.AddressLoweringByNodePhase;

/**
 * Lowers addresses as the address lowering it is made with, then, when memory masking is on,
 * replaces each address that a use might take outside the heap by a {@link MaskingAddressNode}:
 * an address on the heap base or on an object keeps its offset within the heap's address space
 * (2^(32 + compression shift) bytes, the reach of a compressed reference); an address on a raw
 * pointer, which no mask can confine, is fenced instead.
 */
class AMD64AddressLoweringAndMaskingByNodePhase extends AddressLoweringByNodePhase {
    private final SubstrateAMD64AddressLowering lowering;

    AMD64AddressLoweringAndMaskingByNodePhase(SubstrateAMD64AddressLowering lowering) {
        super(lowering);
        this.lowering = lowering;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        // Lowering runs first, so the loop below finds the lowered AMD64AddressNodes.
        super.run(graph, providers);
        // Without masking, or without a lowerer that can judge address usages, the lowered graph
        // is left as it is.
        if (!MemoryMaskingSupport.isMemoryMaskingEnabled() || !(providers.getLowerer() instanceof AMD64MemoryMaskingAddressUsagePolicy policy)) {
            return;
        }
        // One less than the reach of a compressed reference: shift 3 gives 2^35 - 1 (32 GiB),
        // shift 0 gives 2^32 - 1 (4 GiB).
        long mask = (1L << (32 + lowering.getEncoding().getShift())) - 1;
        ValueNode heapBase = null;
        // Snapshot, because the loop adds masked nodes and deletes the originals.
        for (AMD64AddressNode address : graph.getNodes().filter(AMD64AddressNode.class).snapshot()) {
            // Skipped: addresses already masked, absolute addresses with neither base nor index,
            // and addresses whose usages all accept an unmasked form.
            if (address instanceof MaskingAddressNode || (address.getBase() == null && address.getIndex() == null) || !needsMasking(policy, address)) {
                continue;
            }
            ValueNode base = address.getBase();
            // A base that is neither the heap base nor an object is a raw pointer, which no mask
            // confines, so that address is fenced instead.
            boolean fenced = base != null && !(base instanceof AMD64CompressAddressLowering.HeapBaseNode) && !(base.stamp(NodeView.DEFAULT) instanceof AbstractObjectStamp);
            // Created only on the first address that needs masking; graph.unique lets every masked
            // address share the one heap base node.
            if (heapBase == null) {
                heapBase = graph.unique(new AMD64CompressAddressLowering.HeapBaseNode(ReservedRegisters.singleton().getHeapBaseRegister()));
            }
            MaskingAddressNode masked = graph.unique(
                            new MaskingAddressNode(base, address.getIndex(), heapBase, mask, address.getDisplacement(), address.getStride(), fenced, null));
            address.replaceAtUsagesAndDelete(masked);
        }
    }

    private static boolean needsMasking(AMD64MemoryMaskingAddressUsagePolicy policy, AMD64AddressNode address) {
        for (Node usage : address.usages()) {
            // One usage that may need a masked address, and cannot use an unmasked one, is enough.
            if (policy.mightNeedMaskedAddress(address, usage) && !policy.canUseUnmaskedAddress(address, usage)) {
                return true;
            }
        }
        return false;
    }
}
