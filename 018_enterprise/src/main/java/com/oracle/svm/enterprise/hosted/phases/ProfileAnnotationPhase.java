package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.enterprise.hosted.aotprofiling.PgoProfileAggregator;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfileMapper;
import com.oracle.svm.enterprise.hosted.pgo.InaccurateProfileReport;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaTypeProfile;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

import com.oracle.graal.enterprise.controlsplit.ControlSplitIndexer;

/**
 * Verifies whether the simple profile annotations matches the aggregated profiles:
 *  <ul><li>virtual invoke profile</li><li>branch profile</li></ul>
 */
public class ProfileAnnotationPhase extends BasePhase<HighTierContext> {

    /**
     * Absolute difference allowed between two probabilities in the 0..1 range; for example 0.50
     * and 0.52 match, while 0.50 and 0.54 do not.
     */
    private static final double PROBABILITY_TOLERANCE = 0.03;
    private PgoProfileAggregator profileStore;
    private InaccurateProfileReport reporter;
    private HostedUniverse universe;
    private List<MethodKey> contexts;

    /**
     * Creates a {@link ProfileAnnotationPhase}.
     *
     * @param universe access to the hosted universe
     */
    ProfileAnnotationPhase(List<MethodKey> contexts, HostedUniverse universe) {
        this.profileStore = PgoProfileAggregator.instance();
        this.reporter = InaccurateProfileReport.instance();
        this.universe = universe;
        this.contexts = contexts;
    }

    /**
     * Walk through the graph and verifies if the profiles match the simple profiles annotations.
     */
    protected void applyProfiles(StructuredGraph graph, HighTierContext context) {
        // Only indirect calls are checked, since a type profile means something only where the
        // receiver type picks the target.
        graph.getNodes(MethodCallTargetNode.TYPE)
            .filter(n -> n.invokeKind().isIndirect())
            .forEach(this::annotateCallSite);

        // Index groups are flattened, so every control split is checked once, whichever group it
        // falls in.
        for (List<ControlSplitNode> controlSplitList : ControlSplitIndexer.index(graph).getValues()) {
            for (ControlSplitNode controlSplit : controlSplitList) {
                annotateBranch(controlSplit);
            }
        }
    }

    /**
     * Processes a {@link ControlSplitNode}.
     *
     * @param controlSplit the {@link ControlSplitNode}
     */
    private void annotateBranch(ControlSplitNode controlSplit) {
        List<MethodKey> currentContext = contextFor(controlSplit.getNodeSourcePosition(), contexts);
        Optional<long[]> branchProbs = findBranchProfile(currentContext);
        // Nothing is reported when no profile is found for the context; only differences from
        // profiles that exist are reported.
        branchProbs.ifPresent(probs -> checkBranchProfile(currentContext, controlSplit, branchProbs.get()));
    }

    /**
     * Finds a branch profile for a given context.
     *
     * @param context the context to search
     * @return the probabilities of a branch
     */
    private Optional<long[]> findBranchProfile(List<MethodKey> context) {
        Map<List<MethodKey>, List<long[]>> branchProfiles = profileStore.getBranchProfiles();

        // try the exact context
        if (branchProfiles.containsKey(context)) {
            // An exact context match is merged on its own, and longer contexts that merely start
            // with it are ignored.
            return profileStore.mergeBranchCounts(context, branchProfiles.get(context));
        } else {
            // search a prefix profile
            for (int i = context.size() - 1; i >= 0; i--) {
                List<MethodKey> subContext = context.subList(0, i + 1);
                List<long[]> prefixProfile = findPrefixProfile(branchProfiles, subContext);
                if (prefixProfile != null && prefixProfile.size() > 0) {
                    return profileStore.mergeBranchCounts(subContext, prefixProfile);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Search a prefix profile if no exact profile exists.
     *
     * @param profiles available profiles
     * @param subContext context to search
     * @param <T> profile class (branch | invoke)
     * @return the prefix profile
     */
    private static <T> List<T> findPrefixProfile(Map<List<MethodKey>, List<T>> profiles, List<MethodKey> subContext) {
        // A key matches when it starts with the given prefix; all profiles under those keys are
        // combined into one list, which may be empty but never null.
        return profiles.entrySet().stream()
            .filter(entry -> Collections.indexOfSubList(entry.getKey(), subContext) == 0)
            .map(Map.Entry::getValue)
            .flatMap(List::stream)
            .collect(Collectors.toList());
    }

    /**
     * Checks if two branch profiles matchs.
     *
     * @param currentContext current profile context
     * @param controlSplit control split node
     * @param counts branch profile counts
     */
    private void checkBranchProfile(List<MethodKey> currentContext, ControlSplitNode controlSplit, long[] counts) {
        Optional<Map<Integer, Double>> branchProbabilities = ProfileApplyPhase.computeBranchProbabilities(counts);
        // When no probabilities can be computed from the counts, there is nothing to compare and
        // nothing is reported.
        if (! branchProbabilities.isPresent()) {
            return;
        }

        // Successors removed from the graph are skipped, so only live branches are compared.
        List<Node> successors = controlSplit.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
        for (Node successor : successors) {
            // A live successor whose bytecode index has no profile entry is reported, and the loop
            // goes on, so one split can be reported more than once.
            if (! branchProbabilities.get().containsKey(successor.getNodeSourcePosition().getBCI())) {
                reportBranchMismatch(currentContext, branchProbabilities.get(), controlSplit);
                continue;
            }

            double profileProbability = branchProbabilities.get().get(successor.getNodeSourcePosition().getBCI());
            double controlSplitProbability = controlSplit.probability((AbstractBeginNode) successor);
            if (!probabilitiesMatch(profileProbability, controlSplitProbability)) {
                reportBranchMismatch(currentContext, branchProbabilities.get(), controlSplit);
                // After a probability mismatch one report per split is enough, so checking stops.
                return;
            }
        }
    }

    /**
     * Reports branch mismatch.
     *
     * @param currentContext profile context
     * @param branchProbabilities branch profile probabilities
     * @param controlSplit control split node
     */
    private void reportBranchMismatch(List<MethodKey> currentContext, Map<Integer, Double> branchProbabilities, ControlSplitNode controlSplit) {
        // The report lists every successor, dead ones included, each with its bytecode index and
        // the graph's probability for that edge.
        List<Pair<Integer,Double>> controlSplitBranch = controlSplit.successors().snapshot().stream()
            .map(successor -> Pair.<Integer, Double> create(successor.getNodeSourcePosition().getBCI(), controlSplit.probability((AbstractBeginNode) successor)))
            .collect(Collectors.toList());

        List<Pair<Integer,Double>> profileBranch = branchProbabilities.entrySet().stream()
            .map(entry -> Pair.<Integer, Double> create(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());

        reporter.addConditionalPoint(currentContext, profileBranch, controlSplitBranch, controlSplit.toString());
    }

    /**
     * Process the invoke nodes and verifies if the aggregated profile match with
     * simple profile.
     *
     * @param callTarget the invoke node
     */
    private void annotateCallSite(MethodCallTargetNode callTarget) {
        Optional<Map<AnalysisType, Long>> invokeProfile;
        List<MethodKey> currentContext = contextFor(callTarget.getNodeSourcePosition(), contexts);

        invokeProfile = findCallProfile(currentContext);
        // Empty or all-zero profiles yield no check, so call sites that were never reached are not
        // reported.
        invokeProfile.ifPresent(invokeProf -> checkCallProfile(currentContext, callTarget, invokeProfile.get()));
    }

    /**
     * Finds a call profile for a given context.
     *
     * @param context the context to search
     * @return the invoke profile
     */
    private Optional<Map<AnalysisType, Long>> findCallProfile(List<MethodKey> context) {
        Map<List<MethodKey>, List<TreeMap<AnalysisType, Long>>> invokeProfiles = profileStore.getTypeProfiles();
        Map<AnalysisType, Long> aggregatedProfile = null;

        // try the exact context
        if (invokeProfiles.containsKey(context)) {
            aggregatedProfile = profileStore.mergeTypeProfiles(context, invokeProfiles.get(context));
        } else {
            // search a prefix profile
            for (int i = context.size() - 1; i >= 0; i--) {
                List<MethodKey> subContext = context.subList(0, i + 1);
                List<TreeMap<AnalysisType, Long>> prefixProfile = findPrefixProfile(invokeProfiles, subContext);

                // found the most probable context prefix
                if (prefixProfile != null && prefixProfile.size() > 0) {
                    aggregatedProfile = profileStore.mergeTypeProfiles(subContext, prefixProfile);
                    break;
                }
            }
        }

        // A merged profile whose counts add up to zero is treated as no profile at all.
        return aggregatedProfile == null ? Optional.empty() :
            aggregatedProfile.values().stream().mapToLong(Long::longValue).sum() == 0 ? Optional.empty() : Optional.of(aggregatedProfile);
    }

    /**
     * Checks if two call profiles matchs.
     *
     * @param currentContext current profile context
     * @param callTarget method call target node
     * @param invokeProfile invoke profile
     */
    private void checkCallProfile(List<MethodKey> currentContext, MethodCallTargetNode callTarget, Map<AnalysisType, Long> invokeProfile) {
        // Converts the aggregated counts to probabilities over hosted types, using the call
        // target's own profile for the mapping.
        Map<HostedType, Double> targetProbabilities = ProfileMapper.mapToHostedTypes(invokeProfile, callTarget.getProfile(), universe);
        JavaTypeProfile.ProfiledType[] targetTypes = callTarget.getProfile().getTypes();

        for (JavaTypeProfile.ProfiledType targetType : targetTypes) {
            HostedType hostedType = (HostedType) targetType.getType();
            // Every receiver type in the graph's profile must be in the aggregated profile as
            // well; types that only the aggregate has are not checked for.
            if (! targetProbabilities.containsKey(hostedType)) {
                reportCallMismatch(currentContext, targetProbabilities, targetTypes, callTarget.toString());
                return;
            }

            if (!probabilitiesMatch(targetProbabilities.get(hostedType), targetType.getProbability())) {
                reportCallMismatch(currentContext, targetProbabilities, targetTypes, callTarget.toString());
                return;
            }
        }
    }

    /**
     * Reports call mismatch.
     *
     * @param currentContext current profile context
     * @param targetProbabilities expected invoke profile
     * @param targetTypes receiver types annotated by target method
     * @param label label type
     */
    private void reportCallMismatch(List<MethodKey> currentContext, Map<HostedType, Double> targetProbabilities, JavaTypeProfile.ProfiledType[] targetTypes, String label) {
        // Types are keys in both maps; a repeated type in the profiled type array would make toMap
        // throw.
        Map<HostedType, Double> jvmInvokeProfile = Arrays.stream(targetTypes).collect(Collectors.toMap(t -> (HostedType) t.getType(), JavaTypeProfile.ProfiledType::getProbability));
        Map<HostedType, Double> graalInvokeProfile = targetProbabilities.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        reporter.addInvokePoint(currentContext, graalInvokeProfile, jvmInvokeProfile, label);
    }

    /**
     * Checks the context sensitivity.
     *
     * @param source node position
     * @param allowedContexts profile allowed contexts
     * @return the current context of a position
     */
    private static List<MethodKey> contextFor(NodeSourcePosition source, List<MethodKey> allowedContexts) {
        // Without context sensitivity the context is just the one method and bytecode index of the
        // node itself, keyed by the wrapped method.
        if (PGOFeature.Options.EnablePGOContextSensitivity.getValue()) {
            return ProfileApplyPhase.withPositionContext(source, allowedContexts);
        } else {
            HostedMethod hostedMethod = (HostedMethod) source.getMethod();
            return Collections.singletonList(MethodKey.of(hostedMethod.getWrapped(), source.getBCI()));
        }
    }

    /**
     * Checks if two probabilities match given a tolerance.
     *
     * @param jvmInvokePercent jvm invoke profile
     * @param aotInvokePercent graal invoke profile
     * @return true if both profiles matches
     */
    private static boolean probabilitiesMatch(Double jvmInvokePercent, Double aotInvokePercent) {
        return Math.abs(jvmInvokePercent - aotInvokePercent) <= PROBABILITY_TOLERANCE;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext ctx) {
        applyProfiles(graph, ctx);
    }
}
