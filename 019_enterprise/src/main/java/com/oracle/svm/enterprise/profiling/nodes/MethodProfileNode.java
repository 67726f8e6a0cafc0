/*
 * Defines the counter node that counts events for one method at its source position.
 * ProfileCounterNode.lower calls computeSlot here to learn which long counter to increment.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeNode;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class MethodProfileNode extends ProfileCounterNode<ResolvedJavaMethod> {

    private static final NodeClass<MethodProfileNode> TYPE = NodeClass.create(MethodProfileNode.class);

    public MethodProfileNode(ResolvedJavaMethod key, byte profileKind) {
        super(TYPE, key, profileKind);
    }

    @Override
    public int computeSlot() {
        ProfilingInstrumentationProfile prof = ProfilingInstrumentationProfile.instance();
        MetadataBuilder builder = ProfilingInstrumentationProfile.metadataBuilder();
        ProfilingData data = prof.data();
        // The source position becomes a call tree key through builder::positionKey, and
        // data.allocate is asked for one slot. The slot is the call tree node's index itself. An
        // empty Optional yields UNKNOWN_SLOT, so lower deletes the node and no increment is
        // emitted.
        return builder.callTreeNode(ProfileNodeFactory.keyForPosition(this.getNodeSourcePosition(), builder::positionKey),
                        profileKind, data.allocate(1))
                .map(CallTreeNode::index)
                .orElse(UNKNOWN_SLOT);
    }
}
