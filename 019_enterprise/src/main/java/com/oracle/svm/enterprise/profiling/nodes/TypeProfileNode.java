package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * A profile node recording a type
 */
@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class TypeProfileNode extends ProfileCounterNode<Integer> {

    private static final NodeClass<TypeProfileNode> TYPE = NodeClass.create(TypeProfileNode.class);

    private final ResolvedJavaType[] types;

    public TypeProfileNode(Integer typeIndex, ResolvedJavaType[] types, byte profileKind) {
        super(TYPE, typeIndex, profileKind);
        // typeIndex may equal types.length, one past the last type.
        assert types != null && 0 <= typeIndex && typeIndex <= types.length;
        this.types = types;
    }

    @Override
    protected int computeSlot() {
        MetadataBuilder builder = ProfilingInstrumentationProfile.metadataBuilder();
        ProfilingData data = ProfilingInstrumentationProfile.instance().data();
        // A block of at least 16 slots, and one more than the number of types, is allocated per
        // call tree node, and the counter is value slots past its start.
        return builder.callTreeNode(ProfileNodeFactory.keyForPosition(this.getNodeSourcePosition(), (cn, bci) -> builder.typePositionKey(cn, bci, types)),
                        profileKind, data.allocate(Math.max(16, types.length + 1)))
                .map(ctn -> ctn.index() + value)
                .orElse(-1);
    }

}
