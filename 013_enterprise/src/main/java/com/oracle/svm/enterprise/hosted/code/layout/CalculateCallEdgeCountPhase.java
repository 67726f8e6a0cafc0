/*
 * Estimates how often a profiled caller calls each of its callees and stores the per-callee totals
 * in the shared CallEdgeProfiles under that caller. run walks every block of the control flow
 * graph and hands each invoke, with its block's relative frequency, to recordCall. A direct call
 * counts at full weight, and an indirect call is split by the probabilities in its method profile.
 * addCount then adds the caller's entry count times frequency times weight, rounded, but only for
 * callees that have a nonzero entry count of their own. Each caller is meant to be recorded once
 * between clears of the shared profiles.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import jdk.vm.ci.meta.JavaMethodProfile;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import jdk.graal.compiler.core.common.cfg.BlockMap;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

public class CalculateCallEdgeCountPhase extends BasePhase<CoreProviders> {
    final PGOProfilesLookup profilesLookup;
    final CallEdgeProfiles callEdgeProfiles;

    public CalculateCallEdgeCountPhase(PGOProfilesLookup profilesLookup, CallEdgeProfiles callEdgeProfiles) {
        this.profilesLookup = profilesLookup;
        this.callEdgeProfiles = callEdgeProfiles;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders coreProviders) {
        HostedMethod caller = (HostedMethod) graph.method();
        // The check only runs with assertions enabled; without them, a second run on the same
        // caller silently replaces the earlier map.
        assert callEdgeProfiles.isUnrecorded(caller) : "Caller-callee count should not be overwritten: double entry for " + caller;

        // Unprofiled callers return before anything is recorded, so isUnrecorded stays true for
        // them.
        if (!profilesLookup.isProfiled(caller)) {
            return;
        }

        ControlFlowGraph cfg = cfgOf(graph);
        Function<HIRBlock, Iterable<? extends Node>> nodesByBlock = nodesByBlock(cfg);
        // Keyed by identity, so calls to the same callee from different blocks or invokes
        // accumulate into one entry.
        EconomicMap<HostedMethod, Long> callCounts = EconomicMap.create(Equivalence.IDENTITY);
        for (HIRBlock block : cfg.getBlocks()) {
            double frequency = block.getRelativeFrequency();
            for (Node n : nodesByBlock.apply(block)) {
                if (n instanceof Invoke invoke) {
                    // The lookup gives the same value for every invoke; without a call count
                    // profile it is 0, every contribution rounds to 0, and an empty map is
                    // recorded.
                    long entryCount = profilesLookup.getCallCountProfile(caller)
                            .map(PGOProfilesLookup.CallCountReader::getEntryCount)
                            .orElse(0L);
                    recordCall(invoke, callCounts, entryCount, frequency);
                }
            }
        }

        callEdgeProfiles.record(caller, callCounts);
    }

    /**
     * Gets the CFG of a graph, computing it if it is not already available.
     */
    private static ControlFlowGraph cfgOf(StructuredGraph graph) {
        // With no schedule, a fresh CFG is computed; otherwise the scheduled CFG is reused.
        if (graph.getLastSchedule() == null) {
            return ControlFlowGraph.compute(graph, true, true, false, false);
        } else {
            return graph.getLastSchedule().getCFG();
        }
    }

    /**
     * Builds a mapping from the blocks of a CFG to the nodes contained in the blocks.
     */
    private static Function<HIRBlock, Iterable<? extends Node>> nodesByBlock(ControlFlowGraph cfg) {
        BlockMap<List<Node>> result = new BlockMap<>(cfg);
        for (HIRBlock block : cfg.getBlocks()) {
            List<Node> nodes = new ArrayList<>();
            for (FixedNode node : block.getNodes()) {
                nodes.add(node);
            }
            result.put(block, nodes);
        }
        // The lists are filled once here, so later lookups return this snapshot of each block's
        // fixed nodes.
        return result::get;
    }

    private void recordCall(Invoke invoke, EconomicMap<HostedMethod, Long> callCounts, long entryCount, double frequency) {
        // An invoke without a call target contributes no edge.
        if (invoke.callTarget() == null) {
            // nothing to record without a call target
        } else if (invoke.getInvokeKind().isDirect()) {
            recordDirectCall(invoke, callCounts, entryCount, frequency);
        } else {
            recordIndirectCall(invoke, callCounts, entryCount, frequency);
        }
    }

    private void recordDirectCall(Invoke invoke, EconomicMap<HostedMethod, Long> callCounts, long entryCount, double frequency) {
        if (invoke.getTargetMethod() == null) {
            return;
        }
        addCount((HostedMethod) invoke.getTargetMethod(), callCounts, entryCount, frequency, 1.0d);
    }

    private void recordIndirectCall(Invoke invoke, EconomicMap<HostedMethod, Long> callCounts, long entryCount, double frequency) {
        // Only this target type supplies a method profile here; other targets, and targets without
        // a profile, add no edges.
        if (!(invoke.callTarget() instanceof SubstrateMethodCallTargetNode node)) {
            return;
        }
        if (node.getMethodProfile() == null) {
            return;
        }
        // Each profiled receiver takes its probability as weight, so probabilities 0.75 and 0.25
        // split an estimate of 100 calls into 75 and 25.
        for (JavaMethodProfile.ProfiledMethod pm : node.getMethodProfile().getMethods()) {
            addCount((HostedMethod) pm.getMethod(), callCounts, entryCount, frequency, pm.getProbability());
        }
    }

    private void addCount(HostedMethod callee, EconomicMap<HostedMethod, Long> callCounts, long entryCount, double frequency, double weight) {
        // Only callees that have a call count profile get a count for the caller-callee edge.
        long calleeEntryCount = profilesLookup.getCallCountProfile(callee).map(PGOProfilesLookup.CallCountReader::getEntryCount).orElse(0L);
        if (calleeEntryCount == 0) {
            return;
        }
        // Example: entry count 1000, frequency 0.5 and weight 0.3 give round(150.0) = 150. A
        // product below 0.5, such as 1000 × 0.001 × 0.4 = 0.4, rounds to 0, is dropped and leaves
        // the callee without a key.
        long contribution = Math.round(entryCount * frequency * weight);
        if (contribution > 0) {
            callCounts.put(callee, callCounts.get(callee, 0L) + contribution);
        }
    }
}
