/*
 * Answers the hosted priority inliner's questions about dispatch, direct call targets and options,
 * and reads call-context profiles for it. Each profile query starts from the CallContext that the
 * injected provider returns for a root HostedMethod. It descends one level with getChild, keyed by
 * a source position and a callee, and then asks that context for a method profile at a node's
 * source position. PGOApplyProfilesPhase.validateProfile checks that profile against the call
 * target. The query methods read a null context from the provider as having no profile and answer
 * false, 0 or null. getCallNodeProfile also stores the context for each CallNode in a map that the
 * caller owns and passes in.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.InliningPolicy;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.ExpandedNode;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.hosted.cai.CallPrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ProfilingHostedCodePosition;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.DirectCallTargetNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;

/**
 * {@link InliningPolicy} that uses call context profiles provided by
 * {@link com.oracle.svm.enterprise.hosted.cai.CallPrefixTree.CallContext}.
 */
public class HotCallContextLookup extends InliningPolicy {
    /**
     * Handed to each CallContext.getMethodProfile call and to
     * PGOApplyProfilesPhase.createForExpandingHotCutoffs.
     */
    private final HostedUniverse hostedUniverse;
    /**
     * Maps a compiled root method to the call context recorded for it; the query methods below
     * accept a null result.
     */
    private final Function<HostedMethod, CallPrefixTree.CallContext> profileProvider;

    public HotCallContextLookup(HostedUniverse hostedUniverse,
                                Function<HostedMethod, CallPrefixTree.CallContext> profileProvider) {
        // Both dependencies are required, so a null argument fails here with a
        // NullPointerException rather than later, during inlining.
        this.hostedUniverse = Objects.requireNonNull(hostedUniverse);
        this.profileProvider = Objects.requireNonNull(profileProvider);
    }

    /**
     * Builds the profile phase for expanding a hot cutoff. It takes the context of original (which
     * must be a HostedMethod), descends to the child for the call at bci to inlinedTarget, and
     * passes that child, the expansion trail and the shared profiles lookup to the PGO phase.
     */
    public PGOApplyProfilesPhase createExpansionProfilePhase(ResolvedJavaMethod original, NodeSourcePosition bci, ResolvedJavaMethod inlinedTarget, List<ProfilingHostedCodePosition> expansionTrail) {
        CallPrefixTree.CallContext parent = profileProvider.apply((HostedMethod) original);
        CallPrefixTree.CallContext localContext = parent.getChild(bci, inlinedTarget);
        return PGOApplyProfilesPhase.createForExpandingHotCutoffs(expansionTrail, hostedUniverse, localContext, PGOProfilesLookup.singleton());
    }

    @Override
    public ResolvedJavaMethod resolveTarget(ResolvedJavaMethod hierarchyConcrete, ResolvedJavaMethod wholeHierarchyConcrete, ResolvedJavaMethod sourceMethod, ResolvedJavaType actualReceiverType) {
        // Always picks the concrete method within the hierarchy; the whole-hierarchy result, the
        // source method and the receiver type are not consulted.
        return hierarchyConcrete;
    }

    @Override
    public boolean canDispatch(ResolvedJavaMethod root, ResolvedJavaMethod wholeHierarchy, ResolvedJavaMethod sourceMethod, ResolvedJavaType dispatchType) {
        // A call may dispatch to root only if root has a slot in the virtual method table of
        // dispatchType.
        return root.isInVirtualMethodTable(dispatchType);
    }

    @Override
    public boolean isHosted() {
        return true;
    }

    @Override
    public DirectCallTargetNode createDirectCallTarget(ValueNode[] arguments, StampPair returnStamp, JavaType[] signature,
                                  ResolvedJavaMethod target, CallTargetNode.InvokeKind invokeKind) {
        // The target must be a HostedMethod, and its own calling convention kind decides the
        // convention type of the new direct call target.
        SubstrateCallingConventionKind kind = ((HostedMethod) target).getCallingConventionKind();
        SubstrateCallingConventionType type = kind.toType(true);
        return new DirectCallTargetNode(arguments, returnStamp, signature, target, type, invokeKind);
    }

    @Override
    public int getMaxDevirtualizationTargets(OptionValues options) {
        // An explicit setting wins, even when it equals the default; otherwise this policy allows
        // at most 3 devirtualization targets per call.
        if (PriorityInliningPhase.Options.MaxDevirtualizationTargets.hasBeenSet(options)) {
            return PriorityInliningPhase.Options.MaxDevirtualizationTargets.getValue(options);
        }
        return 3;
    }

    @Override
    public boolean useMethodChecks(OptionValues options) {
        // Method checks are used only when the option is on, the LLVM backend is off and the image
        // is not a Darwin shared library; any one of these alone turns them off.
        boolean useLLVMBackend = SubstrateOptions.useLLVMBackend();
        boolean darwinSharedLibrary = Platform.includedIn(Platform.DARWIN.class) && SubstrateOptions.SharedLibrary.getValue();
        return EnterpriseCoreOptions.UseMethodChecks.getValue(options) &&
                        !useLLVMBackend &&
                        !darwinSharedLibrary;
    }

    /**
     * True when the root's context has a child for the call at cr to target; a root with no
     * context has no children.
     */
    public boolean hasCallContext(HostedMethod root, NodeSourcePosition cr, ResolvedJavaMethod target) {
        CallPrefixTree.CallContext callContext = profileProvider.apply(root);
        if (callContext == null) {
            return false;
        }
        return callContext.getChild(cr, target) != null;
    }

    /**
     * Frequency that the root's context records for the call at cr to target, or 0 when the root
     * has no context.
     */
    public double getCallContextFrequency(HostedMethod root, NodeSourcePosition cr, ResolvedJavaMethod target) {
        CallPrefixTree.CallContext callContext = profileProvider.apply(root);
        if (callContext == null) {
            return 0;
        }
        return callContext.getFrequency(cr, target);
    }

    /**
     * Resolves the context for callNode once and keeps it in the caller's map. The root node uses
     * the method's context directly, and any other node uses the child keyed by its source
     * position and the method of its graph. computeIfAbsent stores nothing when the function
     * returns null, so a node without a context is looked up again on each call.
     */
    public JavaMethodProfile getCallNodeProfile(Map<CallNode, CallPrefixTree.CallContext> callNodeCallPrefixMap, HostedMethod method, CallNode callNode, CallTargetNode callTarget) {
        CallPrefixTree.CallContext callContext = callNodeCallPrefixMap.computeIfAbsent(callNode, (k) -> {
            CallPrefixTree.CallContext context = profileProvider.apply(method);
            if (context == null) {
                return null;
            }
            // callNode must be an ExpandedNode here; the cast comes before the root check, so this
            // holds for the root as well.
            ExpandedNode cn = (ExpandedNode) callNode;
            if (callNode.isRoot()) {
                return context;
            }

            return context.getChild(callNode.getSourcePosition(), (ResolvedJavaMethod) cn.getGraph().method());
        });
        if (callContext == null) {
            return null;
        }

        // The profile is read at the call target's own source position inside the resolved
        // context, then validated against that call target before it is returned.
        JavaMethodProfile methodProfile = callContext.getMethodProfile(hostedUniverse, callTarget.getNodeSourcePosition());
        return PGOApplyProfilesPhase.validateProfile(callTarget, methodProfile);
    }

    /**
     * Same lookup as getCallNodeProfile, without the map: the profile comes straight from the
     * root's context at the invoke's source position.
     */
    public JavaMethodProfile getInvokeProfile(HostedMethod root, Invoke invoke) {
        CallPrefixTree.CallContext callContext = profileProvider.apply(root);
        if (callContext == null) {
            return null;
        }
        JavaMethodProfile methodProfile = callContext.getMethodProfile(hostedUniverse, invoke.asNode().getNodeSourcePosition());
        return PGOApplyProfilesPhase.validateProfile(invoke.callTarget(), methodProfile);
    }
}
