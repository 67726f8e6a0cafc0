package com.oracle.svm.enterprise.hosted.pgo.phases;

import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.ProfileMerger;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profiling.utilities.BranchNodes;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaMethodProfile.ProfiledMethod;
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
 * Copies loaded profiles onto the indirect calls and control splits of a graph. The inlining
 * context is appended to every node's own position as its outermost callers before lookup.
 */
public class PGOApplyProfilesPhase extends SingleRunSubphase<HighTierContext> {
    private final PGOProfilesLookup profilesLookup;
    private final NodeSourcePosition inliningContext;
    private final HostedUniverse universe;
    private final PrefixTree.Cursor methodProfileSource;

    /**
     * With a null method profile source (the sampled context of a hot compilation root) no
     * per-caller method profiles are set. A null inlining context means node positions are looked
     * up as they are.
     */
    public PGOApplyProfilesPhase(final NodeSourcePosition inliningContext, final HostedUniverse universe, final PrefixTree.Cursor methodProfileSource, final PGOProfilesLookup profilesLookup) {
        this.profilesLookup = profilesLookup;
        this.inliningContext = inliningContext;
        this.universe = universe;
        this.methodProfileSource = methodProfileSource;
    }

    public PGOApplyProfilesPhase(final NodeSourcePosition inliningContext, final HostedUniverse universe, final PGOProfilesLookup profilesLookup) {
        this(inliningContext, universe, null, profilesLookup);
    }

    public PGOApplyProfilesPhase(final HostedUniverse universe, final PrefixTree.Cursor methodProfileSource, final PGOProfilesLookup profilesLookup) {
        this(null, universe, methodProfileSource, profilesLookup);
    }

    public PGOApplyProfilesPhase(final HostedUniverse universe, final PGOProfilesLookup profilesLookup) {
        this(null, universe, null, profilesLookup);
    }

    /** Looks node positions up as they are, with no per-caller method profiles. */
    public static PGOApplyProfilesPhase createContextInsensitive(final HostedUniverse universe, final PGOProfilesLookup profilesLookup) {
        return new PGOApplyProfilesPhase(universe, profilesLookup);
    }

    /** Adds, in hot-caller units, the method profiles sampled in the context of the compilation root. */
    public static PGOApplyProfilesPhase createForBeforeHotCompilationPhase(final HostedUniverse universe, final PrefixTree.Cursor rootContext, final PGOProfilesLookup profilesLookup) {
        return new PGOApplyProfilesPhase(universe, rootContext, profilesLookup);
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
        final JavaMethodProfile profile = lookupMethodProfile((SubstrateMethodCallTargetNode) callNode);
        if (profile != null) {
            ((SubstrateMethodCallTargetNode) callNode).setJavaMethodProfile(profile);
        }
    }

    /**
     * The callees of the call's method profile, weighted by the samples taken while each was
     * called from this position in the root's context; null when none was sampled there.
     */
    private JavaMethodProfile lookupMethodProfile(final SubstrateMethodCallTargetNode callNode) {
        final JavaMethodProfile current = callNode.getMethodProfile();
        if (current == null) {
            return null;
        }
        final Map<HostedMethod, Long> samples = new HashMap<>();
        for (ProfiledMethod callee : current.getMethods()) {
            final PrefixTree.Cursor context = methodProfileSource.findForMethod(callNode.getNodeSourcePosition(), (HostedMethod) callee.getMethod());
            if (context != null && context.getSubtreeCount() > 0) {
                samples.put((HostedMethod) callee.getMethod(), context.getSubtreeCount());
            }
        }
        return samples.isEmpty() ? null : ProfileMerger.createMethodProfile(samples);
    }

    private void applyTypeProfile(final MethodCallTargetNode callNode) {
        final NodeSourcePosition context = createPointContext(callNode.getNodeSourcePosition(), inliningContext);
        final var typeProfile = profilesLookup.getVirtualInvokeProfile(context);
        ProfileQuality.record(context, typeProfile.isPresent());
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
        for (List<ControlSplitNode> nodes : BranchNodes.groupBranchesBySourcePosition(graph).getValues()) {
            for (ControlSplitNode splitNode : nodes) {
                applyBranchProfile(splitNode);
            }
        }
    }

    private void applyBranchProfile(final ControlSplitNode split) {
        final NodeSourcePosition context = createPointContext(split.getNodeSourcePosition(), inliningContext);
        final var profile = profilesLookup.getConditionalProfile(context);
        ProfileQuality.record(context, profile.isPresent());
        profile.ifPresent(conditional -> applyProbabilities(conditional.source(), conditional.value(), split));
    }

    private static void applyProbabilities(final ProfileData.ProfileSource source, final long[] id, final ControlSplitNode c) {
        // Successors that are no longer alive get no probability.
        final List<Node> successors = c.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
        final Optional<Map<Integer, Double>> probs = aggregatedProbabilities(id);
        // If the ratios cannot be decoded, the split keeps the probabilities it already has.
        if (probs.isEmpty()) {
            return;
        }

        // Successors whose BCI has no entry keep their current probability.
        final List<Node> nodes = successorsMatchingProfiles(successors, probs.get());
        nodes.forEach(node -> c.setProbability(
                (AbstractBeginNode) node,
                ProfileData.BranchProbabilityData.create(probs.get().get(node.getNodeSourcePosition().getBCI()), source)
        ));
    }

    /**
     * The records are triples of successor BCI, key successor and count. Ratios of the counts are
     * summed per key successor, then each valid successor BCI is mapped to the sum for its key. For
     * example, {12, 0, 1, 12, 0, 1, 20, 1, 2} gives {12: 0.5, 20: 0.5}. Empty when all counts are
     * zero.
     */
    public static Optional<Map<Integer, Double>> aggregatedProbabilities(final long[] records) {
        final int[] indexes = bytecodeIndicesForConditionals(records);
        final int[] bcis = conditionalMappings(records);
        long total = 0;
        for (int i = 2; i < records.length; i += 3) {
            total += records[i];
        }
        if (total == 0) {
            return Optional.empty();
        }

        final Map<Integer, Double> surface = new HashMap<>();
        for (int index = 0; index < bcis.length; index++) {
            surface.merge(bcis[index], (double) records[3 * index + 2] / total, Double::sum);
        }

        final Map<Integer, Double> result = new HashMap<>();
        for (int c = 0; c < indexes.length; c++) {
            if (validConditionalBci(indexes[c])) {
                // The keys of the result are later looked up by a successor's BCI. A repeated
                // index keeps the last value written.
                result.put(indexes[c], surface.get(bcis[c]));
            }
        }
        return Optional.of(result);
    }

    /** The successor BCI of each record. */
    public static int[] bytecodeIndicesForConditionals(final long[] records) {
        final int[] bcis = new int[records.length / 3];
        for (int i = 0; i < bcis.length; i++) {
            bcis[i] = (int) records[3 * i];
        }
        return bcis;
    }

    /** The key successor of each record: records of one key share its count. */
    public static int[] conditionalMappings(final long[] records) {
        final int[] keys = new int[records.length / 3];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (int) records[3 * i + 1];
        }
        return keys;
    }

    /**
     * Instrumentation records a successor without a source position, or one already counted under
     * its key, with a negative BCI.
     */
    public static boolean validConditionalBci(final int bci) {
        return bci >= 0;
    }

    public static List<Node> successorsMatchingProfiles(final List<Node> nodes, final Map<Integer, Double> probs) {
        // Nodes without a source position are skipped.
        return nodes.stream()
                .filter(node -> node.getNodeSourcePosition() != null && probs.containsKey(node.getNodeSourcePosition().getBCI()))
                .collect(Collectors.toList());
    }
    //</editor-fold>


    //<editor-fold desc="Utility">
    public static NodeSourcePosition createPointContext(final NodeSourcePosition position, final NodeSourcePosition inliningContext) {
        // The node's own chain comes first and the inlining context follows it as its outermost
        // callers.
        if (position == null || inliningContext == null) {
            return position == null ? inliningContext : position;
        }
        return new NodeSourcePosition(createPointContext(position.getCaller(), inliningContext), position.getMethod(), position.getBCI());
    }
    //</editor-fold>

    @Override
    protected void run(final StructuredGraph graph, final HighTierContext context) {
        ProfileQuality.functions.increment();
        applyProfiles(graph, context);
    }

    /**
     * How well the profiles fit the image, over all graphs of the build: applicability is the share
     * of lookups that found a profile, relevance the share of profile entries that matched the
     * image's types and methods when the profiles were read.
     */
    public static final class ProfileQuality {
        private static final LongAdder functions = new LongAdder();
        private static final LongAdder successes = new LongAdder();
        private static final LongAdder failures = new LongAdder();
        private static final LongAdder matchedEntries = new LongAdder();
        private static final LongAdder entries = new LongAdder();
        private static final Queue<NodeSourcePosition> failContexts = new ConcurrentLinkedQueue<>();

        private ProfileQuality() {
        }

        /** Counts one lookup at the position, and the position if it found no profile. */
        static void record(final NodeSourcePosition context, final boolean found) {
            if (found) {
                successes.increment();
            } else {
                failures.increment();
                failContexts.add(context);
            }
        }

        public static void updateProfileRelevance(final long matched, final long total) {
            matchedEntries.add(matched);
            entries.add(total);
        }

        public static double getProfileApplicability() {
            return percent(successes.sum(), successes.sum() + failures.sum());
        }

        public static double getProfileRelevance() {
            return percent(matchedEntries.sum(), entries.sum());
        }

        private static double percent(final long part, final long whole) {
            return whole == 0 ? 0 : 100.0 * part / whole;
        }

        public static long getProfileSuccessCount() {
            return successes.sum();
        }

        public static long getProfileFailCount() {
            return failures.sum();
        }

        public static long getFunctionsCount() {
            return functions.sum();
        }

        public static Iterable<NodeSourcePosition> getProfileFailContexts() {
            return failContexts;
        }
    }
}
