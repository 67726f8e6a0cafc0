package com.oracle.svm.enterprise.hosted.pgo.phases;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.pgo.ProfileMerger;
import com.oracle.svm.enterprise.hosted.pgo.methodprofiles.MethodProfile;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profiling.phases.ProfilingInstrumentationPhase;
import com.oracle.svm.enterprise.profiling.kinds.ProfileDecoder;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.phases.SingleRunSubphase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Copies loaded profiles onto the indirect calls and control splits of a graph. The position chain
 * is appended to every node's own chain before lookup.
 */
public class PGOApplyProfilesPhase extends SingleRunSubphase<HighTierContext> {
    private final PGOProfilesLookup profilesLookup;
    private final List<CodePosition2> positionChain;
    private final HostedUniverse universe;
    private final MethodProfile methodProfileSource;

    /**
     * With a null method profile source no per-caller method profiles are set. An empty chain
     * means node positions are looked up as they are.
     */
    public PGOApplyProfilesPhase(final List<CodePosition2> positionChain, final HostedUniverse universe, final MethodProfile methodProfileSource, final PGOProfilesLookup profilesLookup) {
        this.profilesLookup = profilesLookup;
        this.positionChain = positionChain;
        this.universe = universe;
        this.methodProfileSource = methodProfileSource;
    }

    public PGOApplyProfilesPhase(final List<CodePosition2> positionChain, final HostedUniverse universe, final PGOProfilesLookup profilesLookup) {
        this(positionChain, universe, null, profilesLookup);
    }

    public PGOApplyProfilesPhase(final HostedUniverse universe, final MethodProfile methodProfileSource, final PGOProfilesLookup profilesLookup) {
        this(Collections.emptyList(), universe, methodProfileSource, profilesLookup);
    }

    public PGOApplyProfilesPhase(final HostedUniverse universe, final PGOProfilesLookup profilesLookup) {
        this(Collections.emptyList(), universe, null, profilesLookup);
    }

    protected void applyProfiles(final StructuredGraph graph, final HighTierContext context) {
        applyCallProfiles(graph);
        applyBranchProfiles(graph);
    }

    //<editor-fold desc="MethodProfiles">
    private void applyCallProfiles(final StructuredGraph graph) {
        // In hot caller mode the type profile is still applied, and a per-caller method profile is
        // added on top.
        final Consumer<MethodCallTargetNode> consumer = graph.globalProfileProvider().hotCaller() ? this::applyHotCallerProfile : this::applyVirtualCallProfile;
        forEachIndirectCall(graph, consumer);
    }

    private void applyVirtualCallProfile(final MethodCallTargetNode callNode) {
        applyTypeProfile(callNode);
    }

    private static void forEachIndirectCall(final StructuredGraph graph, final Consumer<MethodCallTargetNode> consumer) {
        // Iterates over a copy so changes made to the graph during the loop do not disturb it.
        final List<MethodCallTargetNode> nodes = graph.getNodes(MethodCallTargetNode.TYPE).snapshot();
        for (MethodCallTargetNode node : nodes) {
            // Only indirect calls take type profiles; direct calls are left alone.
            if (node.invokeKind().isIndirect()) {
                consumer.accept(node);
            }
        }
    }

    private void applyHotCallerProfile(final MethodCallTargetNode callNode) {
        // This must run first: the method profile set below replaces the one merged here.
        applyVirtualCallProfile(callNode);
        if (methodProfileSource == null) {
            return;
        }
        final JavaMethodProfile profile = methodProfileSource.lookupMethodProfile(universe, callNode.getNodeSourcePosition());
        if (profile != null) {
            ((SubstrateMethodCallTargetNode) callNode).setJavaMethodProfile(profile);
        }
    }

    private void applyTypeProfile(final MethodCallTargetNode callNode) {
        final List<CodePosition2> chain = withPositionChain(callNode.getNodeSourcePosition(), positionChain);
        final var typeProfile = profilesLookup.getVirtualInvokeProfile(chain);
        if (typeProfile.isPresent()) {
            // Every call target reaching this point is assumed to be a Substrate node; any other
            // class throws here.
            final SubstrateMethodCallTargetNode substrateCallNode = (SubstrateMethodCallTargetNode) callNode;
            // The loaded profile is merged with the profile already on the node rather than
            // replacing it.
            final JavaTypeProfile jtprofile = ProfileMerger.mergeTypeProfile(substrateCallNode.getTypeProfile(), typeProfile, universe);
            final JavaMethodProfile jmprofile = ProfileMerger.mergeMethodProfile(substrateCallNode.getMethodProfile(), jtprofile);
            substrateCallNode.setProfiles(jtprofile, jmprofile);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Branches">
    private void applyBranchProfiles(final StructuredGraph graph) {
        for (List<ControlSplitNode> nodes : ProfilingInstrumentationPhase.groupSplitsByPosition(graph).getValues()) {
            for (ControlSplitNode splitNode : nodes) {
                applyBranchProfile(splitNode);
            }
        }
    }

    private void applyBranchProfile(final ControlSplitNode split) {
        final List<CodePosition2> chain = withPositionChain(split.getNodeSourcePosition(), positionChain);
        final var profile = profilesLookup.getConditionalProfile(chain);
        profile.ifPresent(conditional -> applyProbabilities(conditional.getSource(), conditional.getEncodedProfile(), split));
    }

    private static void applyProbabilities(final ProfileData.ProfileSource source, final long[] id, final ControlSplitNode c) {
        // Successors that are no longer alive get no probability.
        final List<Node> successors = c.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
        final Optional<Map<Integer, Double>> probs = toBranchProbabilities(id);
        // If the ratios cannot be decoded, the split keeps the probabilities it already has.
        if (probs.isEmpty()) {
            return;
        }

        // Successors whose BCI has no entry keep their current probability.
        final List<Node> nodes = filterByBci(successors, probs.get());
        nodes.forEach(node -> c.setProbability(
                (AbstractBeginNode) node,
                ProfileData.BranchProbabilityData.create(probs.get().get(node.getNodeSourcePosition().getBCI()), source)
        ));
    }

    /**
     * Ratios are summed per BCI, then each valid index is mapped to the sum for its BCI. For
     * example, BCIs {5, 5, 9}, ratios {0.25, 0.25, 0.5} and indexes {12, 12, 20} give {12: 0.5,
     * 20: 0.5}. The arrays are read in parallel, so indexes must be no longer than bcis.
     */
    public static Optional<Map<Integer, Double>> toBranchProbabilities(final long[] id) {
        final int[] indexes = ProfileDecoder.getIndexes(id);
        final int[] bcis = ProfileDecoder.getBcis(id);
        final Optional<double[]> ratios = ProfileDecoder.getRatios(id);
        if (ratios.isEmpty()) {
            return Optional.empty();
        }

        final Map<Integer, Double> surface = new HashMap<>();
        for (int index = 0; index < bcis.length; index++) {
            if (surface.containsKey(bcis[index])) {
                surface.put(bcis[index], surface.get(bcis[index]) + ratios.get()[index]);
            } else {
                surface.put(bcis[index], ratios.get()[index]);
            }
        }

        final Map<Integer, Double> result = new HashMap<>();
        for (int c = 0; c < indexes.length; c++) {
            if (ProfileDecoder.isValidIndex(indexes[c])) {
                // The keys of the result are later looked up by a successor's BCI. A repeated
                // index keeps the last value written.
                result.put(indexes[c], surface.get(bcis[c]));
            }
        }
        return Optional.of(result);
    }

    public static List<Node> filterByBci(final List<Node> nodes, final Map<Integer, Double> probs) {
        // Every node needs a source position here.
        return nodes.stream()
                .filter(node -> probs.containsKey(node.getNodeSourcePosition().getBCI()))
                .collect(Collectors.toList());
    }
    //</editor-fold>


    //<editor-fold desc="Utility">
    public static List<CodePosition2> withPositionChain(final NodeSourcePosition position, final List<CodePosition2> chain) {
        // The node's own chain comes first and the phase's chain follows it.
        final ArrayList<CodePosition2> result = (ArrayList<CodePosition2>) positionChain(position);
        result.addAll(chain);
        return result;
    }

    public static List<CodePosition2> positionChain(final NodeSourcePosition position) {
        // Each frame must belong to a HostedMethod. It is unwrapped so that the positions use the
        // same methods as the profile lookup.
        return StreamSupport.stream(position.spliterator(), false).map(c -> new CodePosition2(((HostedMethod) c.getMethod()).getWrapped(), c.getBCI())).collect(Collectors.toList());
    }
    //</editor-fold>

    @Override
    protected void run(final StructuredGraph graph, final HighTierContext context) {
        applyProfiles(graph, context);
    }
}
