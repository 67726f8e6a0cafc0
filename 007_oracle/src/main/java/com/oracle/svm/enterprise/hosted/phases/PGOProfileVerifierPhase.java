/*
 * Checks a graph's branch probabilities and indirect-call type profiles against the AOT profiles
 * collected for the same position, reporting each mismatch to PGOProfileChecker. For every node a
 * context of profile points is built from its source position, joined with the caller points given
 * at construction when context sensitivity is on. The profile for that context is found by exact
 * key, or else by the longest leading part of the context that starts some stored key. The
 * combined counts are then turned into probabilities and compared per successor BCI or per
 * receiver type within a fixed absolute tolerance. A node with no matching profile is skipped
 * without a report.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.ProfilePoint;
import com.oracle.svm.enterprise.hosted.aotprofiling.AotProfiler;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfileConverter;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.PGOProfileChecker;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

/**
 * This phase compares profile metrics gathered from multiple sources.
 */
public class PGOProfileVerifierPhase extends BasePhase<HighTierContext> {

    /**
     * Absolute tolerance on probabilities: a profiled 0.50 against a node's 0.52 passes
     * (difference 0.02), while 0.50 against 0.54 fails (0.04 > 0.03).
     */
    private static final double PROFILE_TOLERANCE = 3E-02;
    private AotProfiler aotProfiles = AotProfiler.instance();
    private PGOProfileChecker pgoChecker = PGOProfileChecker.instance();
    private HostedUniverse universe;
    /**
     * Caller profile points; they are joined with each node's own position only when context
     * sensitivity is on.
     */
    private List<ProfilePoint> profileContexts;

    PGOProfileVerifierPhase(List<ProfilePoint> profileContexts, HostedUniverse universe) {
        this.universe = universe;
        this.profileContexts = profileContexts;
    }

    /**
     * Only indirect calls are checked for types; direct calls have a single target. Every split in
     * every group returned by o.a.m is then checked.
     */
    protected void verifyGraph(StructuredGraph graph, HighTierContext context) {
        /*
         * Verify profiles of indirect calls.
         */
        graph.getNodes(MethodCallTargetNode.TYPE).filter(callNode -> ((MethodCallTargetNode) callNode).invokeKind().isIndirect()).forEach(
                        this::verifyCallProfile);

        for (List<ControlSplitNode> branches : com.oracle.graal.enterprise.o.a.m(graph).getValues()) {
            for (ControlSplitNode node : branches) {
                verifyBranchProfile(node);
            }
        }
    }

    private void verifyBranchProfile(ControlSplitNode node) {
        List<ProfilePoint> ctx = contextFor(node.getNodeSourcePosition(), profileContexts);
        Optional<long[]> profileData = findBranchProfile(ctx);
        if (profileData.isPresent()) {
            verifyBranches(ctx, node, profileData.get());
        }
    }

    /**
     * Exact key first; otherwise i walks down from the full context. For ctx [A,B,C] with no key
     * equal to it, the first pass gathers keys starting with A,B,C (such as [A,B,C,D]), then those
     * starting with A,B, then with A. The first non-empty set is combined.
     */
    private Optional<long[]> findBranchProfile(List<ProfilePoint> ctx) {
        Map<List<ProfilePoint>, List<long[]>> branchProfiles = aotProfiles.getBranchProfiles();
        if (branchProfiles.containsKey(ctx)) {
            return aotProfiles.combineBranchProfiles(ctx, branchProfiles.get(ctx));
        } else {
            for (int i = ctx.size() - 1; i >= 0; i--) {
                List<ProfilePoint> prefix = ctx.subList(0, i + 1);
                List<long[]> profiles = findMatchingProfiles(branchProfiles, prefix);
                if (profiles != null && profiles.size() > 0) {
                    return aotProfiles.combineBranchProfiles(ctx.subList(0, i + 1), profiles);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Gathers the profile lists of every key that begins with prefix and flattens them into one
     * list; with no match the result is an empty list.
     */
    private static <T> List<T> findMatchingProfiles(Map<List<ProfilePoint>, List<T>> branchProfiles, List<ProfilePoint> prefix) {
        return branchProfiles.entrySet().stream().filter(e -> Collections.indexOfSubList(e.getKey(), prefix) == 0).map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Probabilities are keyed by successor BCI; if none can be computed from the counts, the node
     * is not checked.
     */
    private void verifyBranches(List<ProfilePoint> ctx, ControlSplitNode node, long[] profileData) {
        Optional<Map<Integer, Double>> profiles = ProfileInjectionPhase.computeBranchProbabilities(profileData);
        if (!profiles.isPresent()) {
            return;
        }
        // Dead successors are left out, so only branches still in the graph must agree with the
        // profile.
        List<Node> successors = node.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
        for (Node successor : successors) {
            if (!profiles.get().containsKey(successor.getNodeSourcePosition().getBCI())) {
                reportBranchMismatch(ctx, profiles.get(), node);
            } else if (!isWithinTolerance(profiles.get().get(successor.getNodeSourcePosition().getBCI()), node.probability((AbstractBeginNode) successor))) {
                reportBranchMismatch(ctx, profiles.get(), node);
                return;
            }
        }
    }

    private void reportBranchMismatch(List<ProfilePoint> ctx, Map<Integer, Double> profiles, ControlSplitNode node) {
        // The node's side lists every successor, live or not, as (BCI, probability) pairs; the
        // profile's side gives the computed pairs.
        List<Object> expected = node.successors().snapshot().stream().map(c -> Pair.create(c.getNodeSourcePosition().getBCI(), node.probability((AbstractBeginNode) c))).collect(Collectors.toList());
        List<Object> profiled = profiles.entrySet().stream().map(p -> Pair.create(p.getKey(), p.getValue())).collect(Collectors.toList());
        pgoChecker.reportMismatch(ctx, profiled, expected, node.toString());
    }

    private void verifyCallProfile(MethodCallTargetNode node) {
        List<ProfilePoint> ctx = contextFor(node.getNodeSourcePosition(), profileContexts);
        Optional<Map<AnalysisType, Long>> methodProfiles = findTypeProfile(ctx);
        if (methodProfiles.isPresent()) {
            verifyCallTypes(ctx, node, methodProfiles.get());
        }
    }

    /**
     * Same search as for branches, except the loop stops at the first prefix with matches.
     * Profiles whose counts add up to zero are dropped, so a call site with, for example, {T1:0,
     * T2:0} is not verified.
     */
    private Optional<Map<AnalysisType, Long>> findTypeProfile(List<ProfilePoint> ctx) {
        Map<List<ProfilePoint>, List<Map<AnalysisType, Long>>> methods = aotProfiles.getTypeProfiles();
        Map<AnalysisType, Long> profiles = null;
        if (methods.containsKey(ctx)) {
            profiles = aotProfiles.combineTypeProfiles(ctx, methods.get(ctx));
        } else {
            for (int i = ctx.size() - 1; i >= 0; i--) {
                List<ProfilePoint> prefix = ctx.subList(0, i + 1);
                List<Map<AnalysisType, Long>> typeProfiles = findMatchingProfiles(methods, prefix);
                if (typeProfiles != null && typeProfiles.size() > 0) {
                    profiles = aotProfiles.combineTypeProfiles(ctx.subList(0, i + 1), typeProfiles);
                    break;
                }
            }
        }
        if (profiles == null) {
            return Optional.empty();
        } else {
            long methodInvocationCount = profiles.values().stream().mapToLong(i -> i).sum();
            if (methodInvocationCount == 0) {
                return Optional.empty();
            } else {
                return Optional.of(profiles);
            }
        }
    }

    /**
     * Collected counts are turned into probabilities through ProfileConverter, using the node's
     * own profile. Each type in the node's profile must appear in the result within tolerance; the
     * first failure reports once and stops, and types present only in the collected profile are
     * not looked at here.
     */
    private void verifyCallTypes(List<ProfilePoint> ctx, MethodCallTargetNode node, Map<AnalysisType, Long> methodProfiles) {
        Map<HostedType, Double> profileProbabilities = ProfileConverter.toProbabilities(methodProfiles, node.getProfile(), universe);
        JavaTypeProfile.ProfiledType[] profileTypes = node.getProfile().getTypes();

        for (JavaTypeProfile.ProfiledType profileType : profileTypes) {
            HostedType expectedType = (HostedType) profileType.getType();
            if (!profileProbabilities.containsKey(expectedType)) {
                reportTypeMismatch(ctx, profileProbabilities, profileTypes, node.toString());
                return;
            } else if (!isWithinTolerance(profileProbabilities.get(expectedType), profileType.getProbability())) {
                reportTypeMismatch(ctx, profileProbabilities, profileTypes, node.toString());
                return;
            }
        }
    }

    private void reportTypeMismatch(List<ProfilePoint> ctx, Map<HostedType, Double> profiles, JavaTypeProfile.ProfiledType[] profileTypes, String callInfo) {
        // Collectors.toMap would throw if profileTypes listed the same type twice.
        Map<HostedType, Double> expectedTypes = Arrays.stream(profileTypes).collect(Collectors.toMap(t -> (HostedType) t.getType(), JavaTypeProfile.ProfiledType::getProbability));

        Map<HostedType, Double> profiledTypes = profiles.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        pgoChecker.reportMismatch(ctx, profiledTypes, expectedTypes, callInfo);
    }

    /**
     * Without context sensitivity the context is one point, the wrapped method and the node's BCI,
     * and the caller points are not used.
     */
    private static List<ProfilePoint> contextFor(NodeSourcePosition sourcePosition, List<ProfilePoint> parents) {
        if (PGOFeature.Options.EnablePGOContextSensitivity.getValue()) {
            return ProfileInjectionPhase.combinePoints(sourcePosition, parents);
        } else {
            return Collections.singletonList(ProfilePoint.create(((HostedMethod) sourcePosition.getMethod()).getWrapped(), sourcePosition.getBCI()));
        }
    }

    private static boolean isWithinTolerance(Double ctxProbability, Double nodeProbability) {
        return Math.abs(ctxProbability - nodeProbability) <= PROFILE_TOLERANCE;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext ctx) {
        verifyGraph(graph, ctx);
    }
}
