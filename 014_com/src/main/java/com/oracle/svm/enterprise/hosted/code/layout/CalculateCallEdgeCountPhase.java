/*
 * Estimates, for each method that the PGO profile marks as executed, how often it calls each
 * callee, and records the totals in CallEdgeInfoSupport for later code layout. run builds or
 * reuses a control flow graph with block frequencies and walks the fixed nodes of every block. For
 * each Invoke it multiplies the caller's profiled call count by the block's relative frequency
 * and, for indirect calls, by each profiled receiver's probability. The rounded products are
 * summed per callee in an identity-keyed map, which is stored once per caller.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.nodes.SubstrateIndirectCallTargetNode;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.pgo.profiles.PGOProfilesLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import jdk.graal.compiler.core.common.cfg.BlockMap;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.vm.ci.meta.JavaMethodProfile;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class CalculateCallEdgeCountPhase extends BasePhase<CoreProviders> {
    final PGOProfilesLookup pgoProfiles;
    final CallEdgeInfoSupport callEdgeInfoSupport;

    public CalculateCallEdgeCountPhase(PGOProfilesLookup pgoProfiles, CallEdgeInfoSupport callEdgeInfoSupport) {
        this.pgoProfiles = pgoProfiles;
        this.callEdgeInfoSupport = callEdgeInfoSupport;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        HostedMethod thisMethod = (HostedMethod) graph.method();
        // The map is written once per caller, so running the phase twice on the same method would
        // replace the earlier edge counts.
        assert callEdgeInfoSupport.callerNotPresent(thisMethod) : "CalculateCallEdgeCountPhase: Caller-callee count should not be overwritten: double entry for " + thisMethod;
        // Methods never executed in the profile get no map entry at all, not an empty one.
        if (!pgoProfiles.isExecuted(thisMethod)) {
            return;
        }
        ControlFlowGraph cfg = getCfg(graph);
        Function<HIRBlock, Iterable<? extends Node>> blockToNodes = getBlockToNodes(cfg);

        // Callees are keyed by object identity, so each HostedMethod instance gets its own total.
        EconomicMap<HostedMethod, Long> calleesCount = EconomicMap.create(Equivalence.IDENTITY);
        for (HIRBlock block : cfg.getBlocks()) {
            double frequency = block.getRelativeFrequency();
            for (Node node : blockToNodes.apply(block)) {
                if (node instanceof Invoke) {
                    // With no call-count profile the hotness is 0, so every product below is 0 and
                    // no edge is recorded for this invoke.
                    long callCount = pgoProfiles.getCallCountProfile(thisMethod).map(PGOProfilesLookup.ProfiledValue::value).orElse(0L);
                    calculateCallEdgeCount((Invoke) node, calleesCount, callCount, frequency);
                }
            }
        }

        callEdgeInfoSupport.setCallEdgeMap(thisMethod, calleesCount);
    }

    /**
     * Block relative frequencies are needed, so a new graph is built with loops and frequencies
     * computed when no schedule exists yet.
     */
    private static ControlFlowGraph getCfg(StructuredGraph graph) {
        if (graph.getLastSchedule() == null) {
            return ControlFlowGraph.newBuilder(graph).connectBlocks(true).computeLoops(true).computeFrequency(true).build();
        } else {
            return graph.getLastSchedule().getCFG();
        }
    }

    /**
     * Only fixed nodes are collected, which is enough because invokes are fixed nodes; the lists
     * are built once so each block is not walked again.
     */
    private static Function<HIRBlock, Iterable<? extends Node>> getBlockToNodes(ControlFlowGraph cfg) {
        BlockMap<List<FixedNode>> nodes = new BlockMap<>(cfg);
        for (HIRBlock b : cfg.getBlocks()) {
            ArrayList<FixedNode> curNodes = new ArrayList<>();
            for (FixedNode node : b.getNodes()) {
                curNodes.add(node);
            }
            nodes.put(b, curNodes);
        }
        return nodes::get;
    }

    private void calculateCallEdgeCount(Invoke invoke, EconomicMap<HostedMethod, Long> calleesCount, long callerHotness, double blockFrequency) {
        if (invoke.callTarget() == null) {
            return;
        }

        // A direct call has exactly one target, which gets the full weight of 1.0.
        if (invoke.getInvokeKind().isDirect()) {
            calculateCallEdgeCountForDirectCalls(invoke, calleesCount, callerHotness, blockFrequency);
        } else {
            calculateCallEdgeCountForIndirectCalls(invoke, calleesCount, callerHotness, blockFrequency);
        }
    }

    private void calculateCallEdgeCountForDirectCalls(Invoke invoke, EconomicMap<HostedMethod, Long> calleesCount, long callerHotness, double blockFrequency) {
        if (invoke.getTargetMethod() == null) {
            return;
        }

        HostedMethod callee = (HostedMethod) invoke.getTargetMethod();
        updateCalleeCallCount(callee, calleesCount, callerHotness, blockFrequency, 1.0);
    }

    private void calculateCallEdgeCountForIndirectCalls(Invoke invoke, EconomicMap<HostedMethod, Long> calleesCount, long callerHotness, double blockFrequency) {
        // Indirect call targets are assumed to be the Substrate node that carries a receiver
        // method profile.
        SubstrateIndirectCallTargetNode callTarget = (SubstrateIndirectCallTargetNode) invoke.callTarget();
        if (callTarget.getMethodProfile() == null) {
            return;
        }

        // Each profiled receiver is weighted by its probability; probability not attributed to any
        // listed method adds no edge.
        for (JavaMethodProfile.ProfiledMethod profiledMethod : callTarget.getMethodProfile().getMethods()) {
            HostedMethod profiledHostedMethod = ((HostedMethod) profiledMethod.getMethod());
            updateCalleeCallCount(profiledHostedMethod, calleesCount, callerHotness, blockFrequency, profiledMethod.getProbability());
        }
    }

    private void updateCalleeCallCount(HostedMethod callee, EconomicMap<HostedMethod, Long> calleesCount, long callerHotness, double blockFrequency, double callProbability) {
        // Callees the profile marks as not executed are skipped.
        if (!pgoProfiles.isExecuted(callee)) {
            return;
        }
        // Example: hotness 1000, block frequency 0.25 and probability 0.4 give round(100.0) = 100;
        // with frequency 0.001 the product 0.4 rounds to 0 and is dropped below.
        long callCount = (long) Math.round(callerHotness * blockFrequency * callProbability);
        if (callCount > 0) {
            // Several invokes of the same callee add up, e.g. 100 from one block and 30 from
            // another give 130.
            Long currentCount = calleesCount.get(callee, 0L);
            calleesCount.put(callee, currentCount + callCount);
        }
    }
}
