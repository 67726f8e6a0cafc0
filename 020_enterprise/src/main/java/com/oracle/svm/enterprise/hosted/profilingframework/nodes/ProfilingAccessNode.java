/*
 * Abstract base for graph nodes that profile one input value against a set of types;
 * ProfilingReadNode and ProfilingWriteNode add nothing but their own NodeClass, which they pass
 * through the protected constructor. Each node is a state split with a void stamp that both
 * accesses and kills the profiling memory location, so the memory graph keeps profiling accesses
 * and flushes in program order relative to each other. Escape analysis may delete the node once
 * its value is known to be null. Lowering either removes it in deoptimization-target methods or
 * hands it to the profiling instrumentation singleton.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.ProfilingInstrumentation;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.nodes.spi.Virtualizable;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.type.StampTool;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Node that represents a profiling access on a value, restricted to a set of types.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class ProfilingAccessNode extends AbstractStateSplit implements InstrumentationNode, MemoryAccess, SingleMemoryKill, Lowerable, Virtualizable {
    /**
     * Graal needs one NodeClass descriptor per node class, and subclasses create their own and
     * pass it in, which is why the constructor takes the descriptor instead of using this one.
     */
    public static final NodeClass<ProfilingAccessNode> TYPE = NodeClass.create(ProfilingAccessNode.class);

    /**
     * The {@link ValueNode} at the profiling site to be used at the profiling call.
     */
    @Node.Input
    protected ValueNode node;

    /**
     * The types of the value {@link ProfilingAccessNode#node} to be profiled.
     */
    protected final ResolvedJavaType[] types;

    /**
     * The types array is kept by reference and getTypes returns that same array, so callers must
     * not change it after the node is built.
     */
    protected ProfilingAccessNode(NodeClass<? extends AbstractStateSplit> nc, ValueNode node, ResolvedJavaType[] types) {
        // The void stamp means the node yields no value for other nodes to use and exists only for
        // its effect.
        super(nc, StampFactory.forVoid());
        this.node = node;
        this.types = types;
    }

    public ValueNode getNode() {
        return node;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }

    /**
     * Killing the same location that getLocationIdentity reads stops the scheduler from reordering
     * one profiling access past another or past a ProfilingFlushNode.
     */
    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return getLocationIdentity();
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        // drop the access when the aliased value is always null
        ValueNode wrappedNode = node;
        // getAlias looks through the virtual state of escape analysis, so a value that only
        // becomes provably null after virtualization also leads to deletion.
        if (StampTool.isPointerAlwaysNull(tool.getAlias(wrappedNode))) {
            tool.delete();
        }
    }

    public ResolvedJavaType[] getTypes() {
        return types;
    }

    @Override
    public void lower(LoweringTool tool) {
        // In deoptimization-target methods the node is unlinked from the fixed control flow and
        // nothing replaces it, so those compilations get no profiling code.
        if (SubstrateCompilationDirectives.isDeoptTarget(graph().method())) {
            graph().removeFixed(this);
            return;
        }
        // Every other method defers to the shared instrumentation singleton, which decides what
        // replaces this node.
        ProfilingInstrumentation.singleton().lowerInstrumentation(this, tool);
    }
}
