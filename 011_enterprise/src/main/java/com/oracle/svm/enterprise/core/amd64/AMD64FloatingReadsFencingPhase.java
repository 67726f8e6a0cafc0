package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.memory.FloatingReadNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Fences the floating reads through masked addresses: a floating read may be scheduled ahead of the
 * checks that guard it, so, when no later phase fixes the reads in place, each one becomes a
 * {@link FencedReadNode}, which no load passes speculatively.
 */
class AMD64FloatingReadsFencingPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        // Masking off means no MaskingAddressNode exists to fence.
        if (!MemoryMaskingSupport.isMemoryMaskingEnabled()) {
            return;
        }
        // Snapshot, because the loop replaces and deletes reads.
        for (FloatingReadNode read : graph.getNodes().filter(FloatingReadNode.class).snapshot()) {
            // Reads already fenced, and reads not through a masked address, stay as they are.
            if (read instanceof FencedReadNode || !(read.getAddress() instanceof MaskingAddressNode)) {
                continue;
            }
            // Location, last access, stamp, guard and barrier are carried over, so only the fence
            // differs.
            FencedReadNode fenced = graph.unique(new FencedReadNode(read.getAddress(), read.getLocationIdentity(), read.getLastLocationAccess(), read.stamp(NodeView.DEFAULT),
                            read.getGuard(), read.getBarrierType()));
            read.replaceAtUsagesAndDelete(fenced);
        }
    }
}
