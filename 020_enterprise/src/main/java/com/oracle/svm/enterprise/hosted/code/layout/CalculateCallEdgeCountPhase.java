package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.nodes.SubstrateIndirectCallTargetNode;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import jdk.graal.compiler.core.common.cfg.BlockMap;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;
import jdk.vm.ci.meta.JavaMethodProfile;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * Calculates the edges of the call graph in terms of call count for a specific profiled method.
 * The count of each call is estimated from the call count profile of the caller, the relative
 * frequency of the block containing the call and, for indirect calls, the probability of each
 * profiled callee. As the same method can be called from multiple call nodes and the same call
 * node can be for multiple callees, the counts of a callee are summed up.
 *
 * The result is recorded in the {@link CallEdgeMap}.
 */
public class CalculateCallEdgeCountPhase extends BasePhase<CoreProviders> {

    /**
     * Lookup for PGO data.
     */
    final PGOProfilesLookup profilesLookup;

    /**
     * Edges of calls in terms of count. Set of caller-callee edges where the value is the count of
     * caller calling callee. {@link CallEdgeMap} is passed to this phase to be set with the count of
     * caller-callee edges.
     */
    final CallEdgeMap callEdgeMap;

    public CalculateCallEdgeCountPhase(PGOProfilesLookup profilesLookup, CallEdgeMap callEdgeMap) {
        this.profilesLookup = profilesLookup;
        this.callEdgeMap = callEdgeMap;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {

        HostedMethod callerMethod = (HostedMethod) graph.method();
        assert callEdgeMap.isUnrecorded(callerMethod) : "CalculateCallEdgeCountPhase: Caller-callee count should not be overwritten: double entry for " + callerMethod;

        if (!profilesLookup.isExecuted(callerMethod)) {
            return;
        }

        ControlFlowGraph cfg = controlFlowGraphOf(graph);
        Function<HIRBlock, Iterable<? extends Node>> blockNodesFunction = blockNodesFunction(cfg);

        var methodToExecutionCount = EconomicMap.<HostedMethod, Long> create(Equivalence.IDENTITY);

        for (HIRBlock block : cfg.getBlocks()) {

            double blockFreq = block.getRelativeFrequency();

            for (Node n : blockNodesFunction.apply(block)) {

                if (!(n instanceof Invoke)) {
                    continue;
                }

                // The caller's own call count is the same for every invoke; a missing profile
                // gives 0, so no edge from this caller is recorded.
                long executionCountOfMethod = profilesLookup.getCallCountProfile(callerMethod)
                                .map(PGOProfilesLookup.ProfiledValue::value)
                                .orElse((long) 0);

                accumulateInvoke(
                                (Invoke) n,
                                methodToExecutionCount,
                                executionCountOfMethod,
                                blockFreq);
            }
        }

        // An unprofiled caller returns before this line and stays unrecorded, so the coverage
        // check will list it if some recorded caller calls it.
        this.callEdgeMap.record(callerMethod, methodToExecutionCount);

    }

    private static ControlFlowGraph controlFlowGraphOf(StructuredGraph graph) {
        // Without a previous schedule a fresh CFG is built with frequencies, since block
        // frequencies weight every call count below.
        if (graph.getLastSchedule() == null) {
            return ControlFlowGraph.newBuilder(graph).connectBlocks(true).computeLoops(true).computeFrequency(true).build();
        } else {
            return graph.getLastSchedule().getCFG();
        }
    }

    /**
     * Node lists are copied per block once so each block is iterated from a fixed list.
     */
    private static Function<HIRBlock, Iterable<? extends Node>> blockNodesFunction(ControlFlowGraph cfg) {
        BlockMap<List<Node>> blockToNodesMap = new BlockMap<>(cfg);
        for (HIRBlock block : cfg.getBlocks()) {
            List<Node> nodes = new ArrayList<>();
            for (Node n : block.getNodes()) {
                nodes.add(n);
            }
            blockToNodesMap.put(block, nodes);
        }
        return blockToNodesMap::get;
    }

    /**
     * Adds the number of calls from Invoke n to the methodToCount Map. Will add the number of
     * direct calls from n and all probable callees from n. The number of calls added to a specific
     * method is weighted by the probability to call that method in the case of indirect calls, and
     * by the relative frequency of the block containing n.
     *
     * @param n call node to take calls and callees from
     * @param methodToCount map to add node calls to
     * @param blockInvocations execution count of the caller method
     * @param blockFreq relative frequency of the block containing n
     */
    private void accumulateInvoke(Invoke n, EconomicMap<HostedMethod, Long> methodToCount, long blockInvocations, double blockFreq) {
        if (n.callTarget() == null) {
            // Without a call target there is nothing to record.
        } else {

            if (n.getInvokeKind().isDirect()) {
                accumulateDirectCall(n, methodToCount, blockInvocations, blockFreq);
            } else {
                accumulateIndirectCall(n, methodToCount, blockInvocations, blockFreq);
            }
        }
    }

    private void accumulateDirectCall(Invoke n, EconomicMap<HostedMethod, Long> methodToCount, long blockInvocations, double blockFreq) {
        if (n.getTargetMethod() == null) {
            /*
             * Without a target method the call is skipped.
             */
        } else {
            HostedMethod method = (HostedMethod) n.getTargetMethod();
            double invokeWeight = 1.0;
            addWeightedCount(method, methodToCount, blockInvocations, blockFreq, invokeWeight);
        }
    }

    /**
     * The cast assumes every non-direct invoke here carries a SubstrateIndirectCallTargetNode.
     */
    private void accumulateIndirectCall(Invoke n, EconomicMap<HostedMethod, Long> methodToCount, long blockInvocations, double blockFreq) {
        SubstrateIndirectCallTargetNode callTarget = (SubstrateIndirectCallTargetNode) n.callTarget();
        if (callTarget.getMethodProfile() == null) {
            /*
             * Without a method profile the callees are unknown, so the call is skipped.
             */
        } else {
            // Each profiled callee gets its own share; probabilities below one leave the
            // unprofiled remainder uncounted.
            for (JavaMethodProfile.ProfiledMethod calleeProfile : callTarget.getMethodProfile().getMethods()) {
                HostedMethod method = (HostedMethod) calleeProfile.getMethod();
                double invokeWeight = calleeProfile.getProbability();
                addWeightedCount(method, methodToCount, blockInvocations, blockFreq, invokeWeight);
            }
        }
    }

    /**
     * Adds the weighted number of calls to {@code method} in {@code methodToCount}.
     *
     * @param method call target
     * @param methodToCount current map of methods and their call counts
     * @param blockInvocations number of method calls
     */
    private void addWeightedCount(HostedMethod method, EconomicMap<HostedMethod, Long> methodToCount, long blockInvocations, double blockFreq, double invokeProbability) {
        // Edges to unprofiled callees are dropped so that every recorded callee can itself be a
        // recorded caller.
        if (!profilesLookup.isExecuted(method)) {
            return;
        }

        // Example: 1000 caller calls, block frequency 0.25 and callee probability 0.3 give
        // round(75.0) = 75; 10 calls at 0.01 and 1.0 give round(0.1) = 0 and nothing is added.
        long add = Math.round(blockInvocations * blockFreq * invokeProbability);
        /*
         * A block can be executed such a low number of times and/or have such a low relative
         * frequency that only a small fraction of an invocation is expected. Hence the rounding.
         */
        if (add > 0) {
            // Counts from several invokes of the same callee are summed.
            long curr = methodToCount.get(method, 0L);
            methodToCount.put(method, curr + add);
        }
    }
}
