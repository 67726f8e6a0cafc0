/*
 * Answers the priority inliner's questions about profiles and call targets, using profiles keyed
 * by the compiled root method, here called the stub method. Each profile query first maps that
 * hosted method to a ContextProfile through the supplied lookup function. It then narrows that
 * profile to the context of a source position and a method, so one callee can carry different data
 * along each call chain. When no profile is found, hasProfile returns false, getProfileProbability
 * returns 0.0 and both method-profile queries return null, instead of failing. Direct call targets
 * take their calling-convention type from the hosted target method, and method checks depend on
 * options and platform.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.InlineOracle;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.ExpandedNode;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.hosted.pgo.PGOProfiles;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.ProfileSettings;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionInfo;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.DirectCallTargetNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.nativeimage.Platform;

public class ContextAwareInlineOracle extends InlineOracle {
    /**
     * Passed on to PGOApplyProfilesPhase and to getMethodProfile in both method-profile queries.
     */
    private final HostedUniverse universe;
    /**
     * Maps a root method to its profile and may return null, which hasProfile,
     * getProfileProbability, getCallProfile and getInvokeProfile treat as having no profile.
     */
    private final Function<HostedMethod, PGOProfiles.ContextProfile> profileLookup;

    /**
     * Both arguments are checked here, so a missing one fails at construction rather than at the
     * first profile query.
     */
    public ContextAwareInlineOracle(HostedUniverse universe, Function<HostedMethod, PGOProfiles.ContextProfile> profileLookup) {
        this.universe = Objects.requireNonNull(universe);
        this.profileLookup = Objects.requireNonNull(profileLookup);
    }

    @Override
    public PGOApplyProfilesPhase createApplyProfilesPhase(ResolvedJavaMethod stubMethod, NodeSourcePosition sourcePosition, ResolvedJavaMethod method, List<CodePositionInfo> existingCodePosition) {
        // The stub method must be a HostedMethod and the position a BytecodePosition, or the casts
        // throw. The phase applies the context profile of method at that position, with default
        // profile settings.
        var profile = profileLookup.apply((HostedMethod) stubMethod).getContextProfile((BytecodePosition) sourcePosition, method);
        return new PGOApplyProfilesPhase(existingCodePosition, universe, profile, ProfileSettings.getDefault());
    }

    @Override
    public ResolvedJavaMethod resolveTargetMethod(ResolvedJavaMethod targetMethod, ResolvedJavaMethod method, ResolvedJavaMethod invokeTargetbCallee, ResolvedJavaType referencedType) {
        // The requested target is returned unchanged; no further resolution happens here.
        return targetMethod;
    }

    @Override
    public boolean isInVirtualTable(ResolvedJavaMethod targetMethod, ResolvedJavaMethod method, ResolvedJavaMethod invokeTargetCallee, ResolvedJavaType referencedType) {
        return targetMethod.isInVirtualMethodTable(referencedType);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public DirectCallTargetNode createDirectCallTarget(ValueNode[] arguments, StampPair returnStamp, JavaType[] signatureTypes, ResolvedJavaMethod targetMethod, CallTargetNode.InvokeKind invokeKind) {
        // The calling-convention kind recorded on the hosted target decides the convention type of
        // the new call target, so targetMethod must be a HostedMethod.
        SubstrateCallingConventionType invokeKindTypeSpecific = ((HostedMethod) targetMethod).getCallingConventionKind().toType(true);
        return new DirectCallTargetNode(arguments, returnStamp, signatureTypes, targetMethod, invokeKindTypeSpecific, invokeKind);
    }

    @Override
    public boolean isMethodCheckEnabled(OptionValues options) {
        // Example: with UseMethodChecks set, checks stay on for a non-Darwin build without the
        // LLVM backend, but turn off under LLVM or when building a shared library on Darwin.
        boolean useLLVM = SubstrateOptions.useLLVMBackend();
        boolean isDarwinSharedLibrary = Platform.includedIn(Platform.DARWIN.class) && SubstrateOptions.SharedLibrary.getValue();
        return EnterpriseCoreOptions.UseMethodChecks.getValue(options) && !useLLVM && !isDarwinSharedLibrary;
    }

    @Override
    public boolean hasProfile(HostedMethod stubMethod, NodeSourcePosition sourcePosition, ResolvedJavaMethod profiledMethod) {
        PGOProfiles.ContextProfile profile = profileLookup.apply(stubMethod);
        // Without a profile for the root method, no context profile can exist at any position.
        if (profile == null) {
            return false;
        }
        return profile.getContextProfile((BytecodePosition) sourcePosition, profiledMethod) != null;
    }

    @Override
    public double getProfileProbability(HostedMethod stubMethod, NodeSourcePosition sourcePosition, ResolvedJavaMethod profiledMethod) {
        PGOProfiles.ContextProfile profile = profileLookup.apply(stubMethod);
        if (profile == null) {
            return 0.0;
        }
        // Unlike hasProfile, this passes the position through without a cast to BytecodePosition.
        return profile.getCallProbability(sourcePosition, profiledMethod);
    }

    @Override
    public JavaMethodProfile getCallProfile(Map<CallTreeNode, PGOProfiles.ContextProfile> callProfileCache, HostedMethod stubMethod,
                    CallTreeNode node, CallTargetNode callTarget) {
        // One context profile is cached per call-tree node, so call targets inside the same node
        // share one lookup. Under the Map contract a null result is not stored, so a node without
        // a profile is looked up again on every call.
        PGOProfiles.ContextProfile profile = callProfileCache.computeIfAbsent(node, cachedProfileNode -> {
            PGOProfiles.ContextProfile methodProfile = profileLookup.apply(stubMethod);
            if (methodProfile == null) {
                return null;
            }
            // The cast comes before the root check, so every node given here, the root included,
            // must be an ExpandedNode.
            ExpandedNode casted = (ExpandedNode) node;
            if (node.isRoot()) {
                /* Root nodes use the method profile itself. */
                return methodProfile;
            } else {
                // A non-root node's profile is the context found at the node's position, for the
                // method of the graph that node holds.
                ResolvedJavaMethod callerMethod = casted.getGraph().method();
                return methodProfile.getContextProfile((BytecodePosition) casted.getPosition(), callerMethod);
            }
        });

        if (profile == null) {
            return null;
        }
        // The profile of called methods is read at the call target's own source position within
        // that context.
        return profile.getMethodProfile(universe, callTarget.getNodeSourcePosition());
    }

    @Override
    public JavaMethodProfile getInvokeProfile(HostedMethod stubMethod, Invoke invoke) {
        PGOProfiles.ContextProfile profile = profileLookup.apply(stubMethod);
        if (profile == null) {
            return null;
        }
        // Unlike getCallProfile, this reads the root method's profile directly, with no call-tree
        // context and no cache.
        return profile.getMethodProfile(universe, invoke.asNode().getNodeSourcePosition());
    }
}
