/*
 * Runs priority inlining on hosted graphs, taking each callee's graph as a copy of the one stored
 * in its HostedMethod compilation info rather than parsing it again. When PGO profiles are in use,
 * a method whose profiled count is zero or missing is left without inlining, and each fresh callee
 * copy can have profiles injected or checked for its call position. The factory method builds a
 * new d cache per call and shares it between the policy and the returned anonymous subclass. That
 * subclass supplies callee graphs, short-circuits invokes not used for inlining, creates
 * HostedCallsite objects and rewrites word-typed parameter stamps.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.enterprise.aa.j;
import com.oracle.graal.phases.preciseinline.priorityinline.k;
import com.oracle.graal.phases.preciseinline.priorityinline.m;
import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.enterprise.hosted.ProfilePoint;
import com.oracle.svm.enterprise.hosted.aotprofiling.AotProfiler;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.EnumSet;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.ObjectStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.OptimisticOptimizations;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Priority inlining phase for hosted compilation. Callee graphs are copied from the compilation
 * info of the hosted methods and, when PGO profiles are in use, profiles are applied to them.
 */
public class HostedPriorityInlinePhase extends k {

    /**
     * Kept from the builder at construction; each callee's backend, and so its providers, is
     * looked up through it.
     */
    private RuntimeConfiguration runtimeConfig;
    /**
     * Used, with suite, to build the HighTierContext handed to the phases applied to each callee
     * copy.
     */
    private final OptimisticOptimizations optimizations;
    /**
     * Passed on to the profile injection and verification phases so they can resolve hosted types.
     */
    private HostedUniverse universe;
    private final PhaseSuite<HighTierContext> suite;
    /**
     * Handed unchanged to the object built by the factory method.
     */
    private com.oracle.graal.phases.preciseinline.priorityinline.g inlineContext;

    /**
     * The runtime configuration is read from the builder here, once, so it must already be
     * available when the phase is constructed.
     */
    public HostedPriorityInlinePhase(CanonicalizerPhase canonicalizer, OptionValues options, SharedRuntimeConfigurationBuilder confb, OptimisticOptimizations optimizations, HostedUniverse universe, PhaseSuite<HighTierContext> suite, com.oracle.graal.phases.preciseinline.priorityinline.g inlineContext) {
        super(canonicalizer, options);
        runtimeConfig = confb.getRuntimeConfig();
        this.optimizations = optimizations;
        this.universe = universe;
        this.suite = suite;
        this.inlineContext = inlineContext;
    }

    /**
     * Skips the inherited work entirely for a root method that PGO marks as never executed, so
     * such a graph stays as it was.
     */
    @Override
    protected void a(StructuredGraph graph, HighTierContext context) {
        if (!isUnprofiled(graph.method())) {
            super.a(graph, context);
        }
    }

    /**
     * Determine if profiles are in use and the profiled count of this method is zero.
     *
     * @param method the method to check
     * @return true if the profiled count of the method is zero or missing
     */
    private static boolean isUnprofiled(ResolvedJavaMethod method) {
        // Without ProfilesUse this always answers false, so nothing is skipped when no profiles
        // are loaded.
        if (PGOFeature.Options.ProfilesUse.hasBeenSet()) {
            AotProfiler aotProfiles = ImageSingletons.lookup(AotProfiler.class);
            // A missing count is read as zero: a method absent from the profile counts as
            // unprofiled, just like one recorded with count 0.
            return aotProfiles.getProfiledCount((HostedMethod) method).orElse(0L) == 0;
        }
        return false;
    }

    /**
     * A new d is created per call, so nothing found through it outlives the returned object; the
     * same instance goes to the policy factory, the constructor and the callee lookup below.
     */
    protected com.oracle.graal.phases.preciseinline.priorityinline.a a(HighTierContext context, StructuredGraph rootGraph, com.oracle.graal.phases.preciseinline.priorityinline.c.b inlineCfg, com.oracle.graal.enterprise.ab.e rootAfal) {
        com.oracle.graal.phases.preciseinline.priorityinline.d cache = new com.oracle.graal.phases.preciseinline.priorityinline.d();
        j inliningPolicy = a(cache, rootGraph);
        return new com.oracle.graal.phases.preciseinline.priorityinline.a(ar, inlineCfg, rootAfal, context, inlineContext, cache, inliningPolicy, lV) {
            // Gets a callee graph: with UseGraphCache on it asks the cache first, otherwise it
            // always makes a fresh copy of the compiled graph, builds a context from that callee's
            // own backend providers, optionally injects or verifies profiles, and wraps the
            // result. Every returned graph's node count is added to mb.
            public com.oracle.graal.phases.preciseinline.priorityinline.d.a<ResolvedJavaMethod, StructuredGraph> a(ResolvedJavaMethod method, Invoke invoke,
                            boolean allowIntrinsics, NodeSourcePosition position) {
                assert method instanceof HostedMethod;
                // With the option off the lookup is skipped, so calleePair stays null and a fresh
                // copy is made on every call.
                com.oracle.graal.phases.preciseinline.priorityinline.d.a<ResolvedJavaMethod, StructuredGraph> calleePair = k.b.UseGraphCache.getValue(getOptions()) ? cache.c(method) : null;
                if (calleePair == null) {
                    HostedMethod hostedMethod = (HostedMethod) method;
                    StructuredGraph newGraph = hostedMethod.compilationInfo.getGraph();
                    // The callee must already carry a graph in its compilation info; this phase
                    // never parses one itself.
                    assert newGraph != null;
                    // Working on a copy leaves the graph stored in compilationInfo unchanged by
                    // whatever is done to the callee afterwards.
                    newGraph = (StructuredGraph) newGraph.copy(getDebug());
                    HostedProviders methodProviders = (HostedProviders) runtimeConfig.lookupBackend(method).getProviders();
                    final HighTierContext calleeContext = new HighTierContext(methodProviders, suite, optimizations);
                    if (PGOFeature.Options.ProfilesUse.hasBeenSet()) {
                        // Inject profiles into non-cached Graal IRs
                        List<ProfilePoint> profileCtx = ProfileInjectionPhase.pointsOf(position);
                        // The injected profile depends on the call position, so the assert
                        // requires the graph cache to be off; otherwise one injected copy could be
                        // reused at another position.
                        if (PGOFeature.Options.EnablePGOContextSensitivity.getValue()) {
                            assert !k.b.UseGraphCache.getValue(getOptions());
                            new ProfileInjectionPhase(profileCtx, universe).apply(newGraph, calleeContext);
                        }
                        // Runs after injection, so with both options on it checks the
                        // probabilities just injected against the collected profiles.
                        if (PGOFeature.Options.VerifyPGOProfiles.getValue()) {
                            new PGOProfileVerifierPhase(profileCtx, universe).apply(newGraph, calleeContext);
                        }
                    }
                    // With caching the wrapper is built with the method as well as the graph;
                    // without caching only the graph is passed.
                    if (k.b.UseGraphCache.getValue(getOptions())) {
                        calleePair = eq().a(method, newGraph);
                    } else {
                        calleePair = eq().a(newGraph);
                    }
                }
                mb += calleePair.eG().getNodeCount();
                // When intrinsics are allowed, the callee graph must track node source positions.
                assert !allowIntrinsics || calleePair.eG().trackNodeSourcePosition();
                return calleePair;
            }

            @Override
            public com.oracle.graal.enterprise.aa.a a(Invoke invoke, double invokeProbability, List<m.a> invokeScores) {
                // Invokes not marked for inlining skip the inherited scoring and are answered at
                // once with the constant ot.
                if (!invoke.useForInlining()) {
                    return a(invoke, invokeProbability, com.oracle.graal.enterprise.aa.d.ot);
                }
                return super.a(invoke, invokeProbability, invokeScores);
            }

            // Every callsite this inliner creates is a HostedCallsite.
            protected com.oracle.graal.enterprise.aa.b a(Invoke invoke, ResolvedJavaMethod method, ResolvedJavaType callsiteHolder,
                            ResolvedJavaType type, boolean isDirectInvoke, double invokeProbability, EnumSet<com.oracle.graal.enterprise.z.b> callsiteProperties) {
                return new HostedCallsite(invoke, invokeProbability, method, callsiteHolder, type, isDirectInvoke, callsiteProperties);
            }

            // Parameter stamps are built lazily in the supplier; any object parameter whose
            // declared type is a word type gets the platform word stamp instead. For example, a
            // word-typed argument at index 1 becomes a primitive stamp of
            // FrameAccess.getWordKind(), and the assert checks that b(invoke) agrees at that
            // index.
            protected EnumSet<com.oracle.graal.enterprise.z.b> d(Invoke invoke) {
                return com.oracle.graal.enterprise.z.b.a(invoke, () -> {
                    Stamp[] parameterStamps = StampFactory.createParameterStamps(invoke.asNode().graph().getAssumptions(), invoke.callTarget().targetMethod(), true);
                    for (int i = 0; i < parameterStamps.length; i++) {
                        // Only object stamps can name a word type; primitive stamps are kept as
                        // they are.
                        if (parameterStamps[i].getStackKind().isObject()) {
                            ObjectStamp stamp = (ObjectStamp) parameterStamps[i];
                            // A null type means the stamp names no class, so it cannot be a word
                            // type and is left as it is.
                            if (stamp.type() != null && ((HostedType) stamp.type()).isWordType()) {
                                assert com.oracle.graal.enterprise.z.b.b(invoke)[i].getStackKind() == FrameAccess.getWordKind();
                                parameterStamps[i] = FrameAccess.getWordStamp();
                            }
                        }
                    }
                    return parameterStamps;
                });
            }
        };
    }

    /**
     * Goes through the override of a above, so the unprofiled check applies on every run.
     */
    @Override
    protected void run(StructuredGraph graph, HighTierContext ctx) {
        a(graph, ctx);
    }
}
