/*
 * Void entry probe that holds an array of types plus a separate count and converts the types to
 * hosted type IDs on request.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.hosted.meta.HostedType;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Node that carries the types to be profiled together with a type count.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ProfilingTypeNode extends EntryProbeNode {
    public static final NodeClass<ProfilingTypeNode> TYPE = NodeClass.create(ProfilingTypeNode.class);

    /**
     * Array containing the actual types to be recorded.
     */
    private final ResolvedJavaType[] types;
    /**
     * The count is stored on its own, and nothing here checks that it matches types.length.
     */
    private final int typeCount;

    public ProfilingTypeNode(ResolvedJavaType[] types, int typeCount) {
        super(TYPE, StampFactory.forVoid());
        this.types = types;
        this.typeCount = typeCount;
    }

    public int getTypeCount() {
        return typeCount;
    }

    public ResolvedJavaType[] getTypes() {
        return types;
    }

    /**
     * IDs follow array order: for types [A, B] the result is [A's ID, B's ID], and an empty array
     * gives an empty result.
     */
    public int[] getTypeIds() {
        int[] idx = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each element must be a HostedType, or the cast throws ClassCastException; a null
            // element throws NullPointerException.
            idx[i] = ((HostedType) types[i]).getTypeID();
        }
        return idx;
    }

}
