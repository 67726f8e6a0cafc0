package com.oracle.svm.enterprise.profiling.nodes;

import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Profile node that records a type vector at a given position.
 */
@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfileTypeNode extends ProfileNode<Integer> {

    private static final NodeClass<ProfileTypeNode> TYPE = NodeClass.create(ProfileTypeNode.class);

    private final ResolvedJavaType[] types;

    public ProfileTypeNode(Integer position, ResolvedJavaType[] types, byte flags) {
        super(TYPE, position, flags);

        assert types != null;
        // The position may equal types.length, one past the last type.
        assert 0 <= position && position <= types.length;
        this.types = types;
    }

    @Override
    protected Pair<Integer, Integer> computeRange() {
        // Requests a buffer entry sized at least 16, which is Long.BYTES times 2, and one more than
        // the number of types, and records the position as the index.
        return resolvePosition(builder -> (line, bci) -> builder.buildTyped(line, bci, this.types), Math.max(Long.BYTES * 2, types.length + 1), position);
    }

}
