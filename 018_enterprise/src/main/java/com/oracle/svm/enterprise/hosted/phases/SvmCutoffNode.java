/*
 * A cutoff node for a call into a hosted method that also stores the node count of the callee's
 * graph, taken once at construction. Later changes to the callee graph do not change the stored
 * count, which both getNodeCount and getTargetNodeCount return.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.enterprise.cutoff.InvokeCutoffNode;
import com.oracle.graal.enterprise.inlining.CutoffReason;
import com.oracle.graal.phases.preciseinline.priorityinline.InlineInfo;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.EnumSet;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;

/**
 * Annotation Node used to mark inline cutoffs.
 */
@NodeInfo(nameTemplate = "SVMCutoff({p#targetMethod/s}) [P = {p#priority}]")
public class SvmCutoffNode extends InvokeCutoffNode {

    public static final NodeClass<SvmCutoffNode> TYPE = NodeClass.create(SvmCutoffNode.class);

    /**
     * Number of nodes in the callee graph.
     */
    private final int nodeCount;

    public SvmCutoffNode(
                    Invoke invoke,
                    double priority,
                    ResolvedJavaMethod targetMethod,
                    ResolvedJavaType resultType,
                    ResolvedJavaType contextType,
                    boolean liveObjectAnalysisEnabled,
                    EnumSet<CutoffReason> reason,
                    List<InlineInfo.Entry> array) {
        super(TYPE,
                        invoke,
                        priority,
                        targetMethod,
                        resultType,
                        contextType,
                        liveObjectAnalysisEnabled,
                        reason,
                        array);

        // The target must be a HostedMethod because its compilation info is where the callee graph
        // is read.
        assert targetMethod instanceof HostedMethod;

        StructuredGraph targetGraph = ((HostedMethod) targetMethod).compilationInfo.getGraph();
        // With assertions off, a null graph instead causes a NullPointerException on the next
        // line.
        assert targetGraph != null : "Graph of " + targetMethod.format("%H.%n") + " should not be null.";

        // Reads the total node count of the graph at this moment, not only value nodes.
        nodeCount = targetGraph.getNodeCount();
    }

    public int getNodeCount() {
        return nodeCount;
    }

    @Override
    public int getTargetNodeCount() {
        return nodeCount;
    }
}
