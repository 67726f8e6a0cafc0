/*
 * A profiling node for a method, whose profile is a single counter at offset 0.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class MethodProfileNode extends ProfilingNode<ResolvedJavaMethod> {
    private static final NodeClass<MethodProfileNode> TYPE = NodeClass.create(MethodProfileNode.class);

    public MethodProfileNode(ResolvedJavaMethod method, byte flags) {
        super(TYPE, method, flags);
    }

    @Override
    public Pair<Integer, Integer> computeLocation() {
        // Code positions are interned plainly, with no extra data; one counter is allocated and
        // this node uses offset 0.
        return lookupProfile(builder -> builder::internPlain, 1, 0);
    }
}
