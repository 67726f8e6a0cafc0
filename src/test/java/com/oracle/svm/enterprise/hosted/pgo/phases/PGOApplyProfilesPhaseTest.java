/*
 * Runs PGOApplyProfilesPhase over a hand-built graph of two switches whose successors are begin
 * nodes carrying source positions. A lookup answers only conditional profiles, keyed by bytecode
 * position. The test checks which successors get probabilities and what the static ProfileQuality
 * counters then report. As the expected values bear out, switch records come in triples of
 * successor BCI, key and count, and counts for the same key are summed.
 */
package com.oracle.svm.enterprise.hosted.pgo.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.ProfileData.BranchProbabilityData;
import jdk.graal.compiler.nodes.ProfileData.ProfileSource;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.extended.SwitchNode;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

class PGOApplyProfilesPhaseTest {
    /**
     * equals is identity and hashCode is constant, so positions made by at(bci) are equal when
     * their BCIs match, and Map.of(at(10), ...) finds the switch's position.
     */
    private static final ResolvedJavaMethod METHOD = (ResolvedJavaMethod) Proxy.newProxyInstance(PGOApplyProfilesPhaseTest.class.getClassLoader(), new Class<?>[]{ResolvedJavaMethod.class},
                    (proxy, m, args) -> switch (m.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> 1;
                        default -> 0;
                    });

    private static NodeSourcePosition at(int bci) {
        // A position with no caller in METHOD at the given BCI.
        return new NodeSourcePosition(null, METHOD, bci);
    }

    /** A live begin node at the given successor BCI. */
    private static final class Begin extends BeginNode {
        Begin(int bci) {
            super(TYPE, null);
            setNodeSourcePosition(at(bci));
        }

        /**
         * Reports live so the phase handles the successor, since the node is not added to the
         * graph.
         */
        @Override
        public boolean isAlive() {
            return true;
        }
    }

    /** A switch with even probabilities that keeps the probabilities the phase sets. */
    private static final class Switch extends SwitchNode {
        final List<Node> successors;
        final Map<Node, Object> applied = new HashMap<>();

        /**
         * NodeClass.create(Switch.class) describes this subclass, and the position gives the phase
         * the BCI whose profile it looks up.
         */
        Switch(int bci, Node... successors) {
            super(NodeClass.create(Switch.class), null);
            this.successors = List.of(successors);
            setNodeSourcePosition(at(bci));
        }

        @Override
        public NodeIterable<Node> successors() {
            // Exposes the fixed successor list as the node's successors, in the order passed in.
            return successors::iterator;
        }

        @Override
        public double probability(AbstractBeginNode successor) {
            // Every successor starts with an even share, 1/n.
            return 1.0 / successors.size();
        }

        @Override
        public Object setProbability(AbstractBeginNode successor, Object data) {
            // Records what the phase applies instead of changing a graph, and returns the previous
            // entry as Map.put does.
            return applied.put(successor, data);
        }
    }

    /** Conditional profiles by position, nothing else. */
    private record Lookup(Map<BytecodePosition, long[]> conditionals) implements PGOProfilesLookup {
        // @formatter:off
        @Override public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition p) { return Optional.ofNullable(conditionals.get(p)).map(v -> new ProfiledValue<>(ProfileSource.PROFILED, v)); }
        @Override public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod m) { return Optional.empty(); }
        @Override public long getCallCountOrZero(HostedMethod m) { return 0; }
        @Override public boolean isExecuted(HostedMethod m) { return false; }
        @Override public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition p) { return Optional.empty(); }
        @Override public Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition p) { return Optional.empty(); }
        @Override public Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod m) { return Optional.empty(); }
        @Override public long getTotalConditionalProfileValueOrZero(HostedMethod m) { return 0; }
        @Override public Optional<Map<AnalysisType, Long>> getMonitorProfiles() { return Optional.empty(); }
        @Override public boolean profileCategoryRecorded(String category) { return true; }
        // @formatter:on
    }

    @Test
    void appliesSwitchProfilesByKeyAndCountsTheLookups() {
        Begin first = new Begin(20);
        Begin second = new Begin(30);
        Begin third = new Begin(40);
        // A successor without a source position is left as it is.
        Begin unpositioned = new Begin(0);
        // The constructor set a position; it is removed again so this successor has none.
        unpositioned.setNodeSourcePosition(null);
        StructuredGraph graph = new StructuredGraph();
        Switch profiled = graph.add(new Switch(10, first, second, third, unpositioned));
        Switch unprofiled = graph.add(new Switch(50, new Begin(60), new Begin(70)));
        // Keys 0 and 1 were counted 90 and 10 times; the third record is a key already counted
        // under another successor BCI, and BCI 40 has no record at all.
        long[] records = {20, 0, 30, 30, 1, 10, -5, 0, 60};

        // Builds the phase with no first argument and a null tier context, and applies it to both
        // switches.
        PGOApplyProfilesPhase.createContextInsensitive(null, new Lookup(Map.of(at(10), records))).apply(graph, (HighTierContext) null);

        assertEquals(0.9, probability(profiled, first), 1e-9);
        assertEquals(0.1, probability(profiled, second), 1e-9);
        // Only first and second are set; third at BCI 40 has no record and unpositioned has no
        // position.
        assertEquals(2, profiled.applied.size());
        assertEquals(ProfileSource.PROFILED, ((BranchProbabilityData) profiled.applied.get(first)).getProfileSource());
        // The switch at BCI 50 has no record, so nothing is set on it.
        assertEquals(Map.of(), unprofiled.applied);

        // One function was processed; the switch at BCI 10 counts as a success and the one at BCI
        // 50 as a failure.
        assertEquals(1, PGOApplyProfilesPhase.ProfileQuality.getFunctionsCount());
        assertEquals(1, PGOApplyProfilesPhase.ProfileQuality.getProfileSuccessCount());
        assertEquals(1, PGOApplyProfilesPhase.ProfileQuality.getProfileFailCount());
        // Applicability is successes over all lookups: 1 of 2 gives 50.0.
        assertEquals(50.0, PGOApplyProfilesPhase.ProfileQuality.getProfileApplicability());
        List<NodeSourcePosition> failed = new ArrayList<>();
        PGOApplyProfilesPhase.ProfileQuality.getProfileFailContexts().forEach(failed::add);
        // The failed context is the unprofiled switch's own position.
        assertEquals(List.of(at(50)), failed);
        // The profile reader reports 3 of 4 entries matched to the image.
        PGOApplyProfilesPhase.ProfileQuality.updateProfileRelevance(3, 4);
        // 3 matched of 4 entries gives 75.0.
        assertEquals(75.0, PGOApplyProfilesPhase.ProfileQuality.getProfileRelevance());
        // All-zero counts carry no probabilities.
        assertEquals(Optional.empty(), PGOApplyProfilesPhase.aggregatedProbabilities(new long[]{20, 0, 0, 30, 1, 0}));
    }

    private static double probability(Switch split, Node successor) {
        // The applied data holds the probability of its designated successor.
        return ((BranchProbabilityData) split.applied.get(successor)).getDesignatedSuccessorProbability();
    }
}
