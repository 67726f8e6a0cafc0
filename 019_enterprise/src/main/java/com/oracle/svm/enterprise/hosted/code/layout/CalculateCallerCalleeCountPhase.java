/*
 * For one profiled method's graph, estimates how often each callee is called and stores that map
 * under the caller in the shared CallerCalleeCounts. Each invoke contributes the caller's profiled
 * call count times its block's relative frequency times a call probability: 1.0 for a direct call,
 * or the profile probability of each receiver for an indirect call. Callees without a nonzero
 * profiled count and estimates that round to zero are dropped. The phase expects at most one run
 * per method, which an assertion checks.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import jdk.vm.ci.meta.JavaMethodProfile;

import jdk.graal.compiler.core.common.cfg.BlockMap;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/**
 * Analyzes {@link HIRBlock} and records caller-callee relationships.
 */
public class CalculateCallerCalleeCountPhase extends BasePhase<CoreProviders> {

    /**
     * Provides both the isProfiled test and the call-count profiles of callers and callees.
     */
    final PGOProfilesLookup profilesLookup;
    /**
     * Shared result holder; since many methods may compile concurrently, this phase only puts into
     * its concurrent map.
     */
    final CallerCalleeCounts callCounts;

    public CalculateCallerCalleeCountPhase(PGOProfilesLookup profilesLookup, CallerCalleeCounts callCount) {
        this.profilesLookup = profilesLookup;
        this.callCounts = callCount;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        ConcurrentMap<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts = callCounts.getCallerCalleeCounts();
        HostedMethod callerMethod = (HostedMethod) graph.method();

        assert callerCalleeCounts.get(callerMethod) == null : "Caller-callee count should not be overwritten: double entry for " + callerMethod;

        // Unprofiled methods return before any entry is put, so they are absent from the shared
        // map, not mapped to an empty one.
        if (!profilesLookup.isProfiled(callerMethod)) {
            /* Only profiled methods get caller-callee counts. */
            return;
        }

        ControlFlowGraph cfg = ControlFlowGraph.compute(graph, true, true, false, false);
        Function<HIRBlock, Iterable<? extends Node>> nodes = CalculateCallerCalleeCountPhase.blockNodes(cfg);
        IdentityHashMap<HostedMethod, Long> callsFromCaller = new IdentityHashMap<>();
        for (HIRBlock b : cfg.getBlocks()) {
            // Relative to method entry, e.g. 0.5 for a block reached on half of all entries.
            double entryCount = b.getRelativeFrequency();
            /* Record each method and the count of edge occurrences */
            for (Node n : nodes.apply(b)) {
                if (n instanceof Invoke) {
                    Invoke invoke = (Invoke) n;
                    // Looked up again for each invoke; a missing profile gives 0, which makes
                    // every product 0 so nothing is recorded.
                    long callerFrequency = profilesLookup.getCallCountProfile(callerMethod).map(PGOProfilesLookup.CallCountExtractor::getCount).orElse(0L);
                    accumulateCalls(invoke, callsFromCaller, callerFrequency, entryCount);
                }
            }
        }
        // Stored even when empty, so a profiled method without counted calls still gets an entry.
        callerCalleeCounts.put(callerMethod, callsFromCaller);
    }

    /**
     * Gathers each block's fixed nodes into a list once and returns a lookup by block; Invoke
     * nodes are fixed nodes, so the caller sees all of them.
     */
    private static Function<HIRBlock, Iterable<? extends Node>> blockNodes(ControlFlowGraph cfg) {
        BlockMap<List<Node>> result = new BlockMap<>(cfg);
        for (HIRBlock block : cfg.getBlocks()) {
            List<Node> list = new ArrayList<>();
            for (FixedNode fixedNode : block.getNodes()) {
                list.add(fixedNode);
            }
            result.put(block, list);
        }
        return result::get;
    }

    private void accumulateCalls(Invoke invoke, Map<HostedMethod, Long> calleeFrequencies, long callerFrequency, double blockFrequency) {
        // Invokes without a call target contribute nothing.
        if (invoke.callTarget() == null) {
            return;
        }
        if (invoke.getInvokeKind().isDirect()) {
            accumulateDirectCall(invoke, calleeFrequencies, callerFrequency, blockFrequency);
        } else {
            /* Non-direct invocation: callees come from the method profile. */
            accumulateIndirectCall(invoke, calleeFrequencies, callerFrequency, blockFrequency);
        }
    }

    private void accumulateDirectCall(Invoke invoke, Map<HostedMethod, Long> calleeFrequencies, long callerFrequency, double blockFrequency) {
        if (invoke.getTargetMethod() == null) {
            return;
        }
        HostedMethod callee = (HostedMethod) invoke.getTargetMethod();
        // A direct call always reaches its one target, hence probability 1.0.
        addCallCount(callee, calleeFrequencies, callerFrequency, blockFrequency, 1.0);
    }

    private void accumulateIndirectCall(Invoke invoke, Map<HostedMethod, Long> calleeFrequencies, long callerFrequency, double blockFrequency) {
        // Only SubstrateMethodCallTargetNode call targets with a method profile are counted; any
        // other indirect call adds nothing.
        if (invoke.callTarget() instanceof SubstrateMethodCallTargetNode) {
            SubstrateMethodCallTargetNode methodCallTarget = (SubstrateMethodCallTargetNode) invoke.callTarget();
            if (methodCallTarget.getMethodProfile() == null) {
                return;
            }
            for (JavaMethodProfile.ProfiledMethod pm : methodCallTarget.getMethodProfile().getMethods()) {
                addCallCount((HostedMethod) pm.getMethod(), //
                                calleeFrequencies,
                                callerFrequency,
                                blockFrequency,
                                pm.getProbability());
            }
        }
    }

    private void addCallCount(HostedMethod callee, Map<HostedMethod, Long> calleeFrequencies, long callerFrequency, double blockFrequency, double callProbability) {
        long calleeFrequency = profilesLookup.getCallCountProfile(callee) //
                        .map(PGOProfilesLookup.CallCountExtractor::getCount) //
                        .orElse(0L);
        // A callee with a missing or zero profiled count is never recorded, however often the
        // caller reaches it.
        if (calleeFrequency == 0L) {
            return;
        }
        // Example: caller count 1000, block frequency 0.5, probability 0.3 gives round(150.0) =
        // 150, added to any earlier total for the same callee; 1000 × 0.0004 = 0.4 rounds to 0 and
        // is not recorded.
        long currentCount = Math.round(callerFrequency * blockFrequency * callProbability);
        if (currentCount > 0L) {
            calleeFrequencies.put(callee, calleeFrequencies.getOrDefault(callee, 0L) + currentCount);
        }
    }
}
