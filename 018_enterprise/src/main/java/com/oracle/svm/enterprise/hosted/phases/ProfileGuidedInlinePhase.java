/*
 * Runs priority-based inlining during native image compilation, and skips it for methods with no
 * recorded entry count when a PGO profile is in use. Callee graphs are copies of each hosted
 * method's stored compilation graph. Before inlining, a copy can get context-sensitive profiles
 * applied and be checked against the aggregated profiles. The nested inliner turns invokes not
 * marked for inlining into terminal nodes, builds SvmCutoffNode cutoffs and gives word-typed
 * parameters the machine word stamp. run only delegates to inlineIfProfiled, which guards the
 * superclass's inlining.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.enterprise.hosted.aotprofiling.PgoProfileAggregator;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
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
import jdk.graal.compiler.phases.common.BoxNodeIdentityPhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.graal.enterprise.calltree.CallTree;
import com.oracle.graal.enterprise.calltree.CallTreeNode;
import com.oracle.graal.enterprise.calltree.CutoffNode;
import com.oracle.graal.enterprise.calltree.DecisionReason;
import com.oracle.graal.enterprise.intrinsics.IntrinsificationPhase;
import com.oracle.graal.enterprise.parameters.ParameterProperty;
import com.oracle.graal.phases.preciseinline.priorityinline.CallHierarchy;
import com.oracle.graal.phases.preciseinline.priorityinline.GraphCache;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningPolicy;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineOptions;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliner;

public class ProfileGuidedInlinePhase extends PriorityInlineOptions {
    private final RuntimeConfiguration runtimeConfig;
    private final OptimisticOptimizations optimisticOptimizations;
    private final HostedUniverse universe;
    private final PhaseSuite<HighTierContext> highTierSuite;
    /**
     * The same provider is handed to the superclass constructor and to every PgoInliner, so all of
     * them read and write one inline info map.
     */
    private final HostedInlineInfoMap contextProvider;

    /**
     * Creates a {@link ProfileGuidedInlinePhase}.
     *
     * @param phase the canonicalizer used to canonicalize after inlining
     * @param context the compilation options used for inlining
     * @param contextProvider hosted inline context provider
     * @param runtimeConfig access the required metadata to lookup the backend if needed
     * @param optimisticOptimizations access the required metadata for graph compilation
     * @param universe access the hosted universe to resolve the analysis type to hosted type
     * @param highTierSuite access the high tier suite phases to compile graph
     */
    public ProfileGuidedInlinePhase(CanonicalizerPhase phase, OptionValues context, RuntimeConfiguration runtimeConfig, OptimisticOptimizations optimisticOptimizations,
                                    HostedUniverse universe, PhaseSuite<HighTierContext> highTierSuite, HostedInlineInfoMap contextProvider) {
        super(phase, context, contextProvider);
        this.runtimeConfig = runtimeConfig;
        this.optimisticOptimizations = optimisticOptimizations;
        this.universe = universe;
        this.highTierSuite = highTierSuite;
        this.contextProvider = contextProvider;
    }

    /**
     * Copies everything from the given phase except the options and the context provider: options
     * come from the current hosted option values singleton and the provider is the one passed in.
     */
    public ProfileGuidedInlinePhase(ProfileGuidedInlinePhase that, HostedInlineInfoMap contextProvider) {
        this(that.canonicalizer, HostedOptionValues.singleton(), that.runtimeConfig, that.optimisticOptimizations, that.universe, that.highTierSuite, contextProvider);
    }

    public ProfileGuidedInlinePhase(CanonicalizerPhase phase, OptionValues context, RuntimeConfiguration runtimeConfig, OptimisticOptimizations optimisticOptimizations,
                                    HostedUniverse universe, PhaseSuite<HighTierContext> highTierSuite) {
        // A phase made with this constructor gets its own new, empty HostedInlineInfoMap, so it
        // shares no inline info with other phases.
        this(phase, context, runtimeConfig, optimisticOptimizations, universe, highTierSuite, new HostedInlineInfoMap());
    }

    @Override
    protected void inlineIfProfiled(StructuredGraph graph, HighTierContext context) {
        // An unprofiled method's graph is left exactly as it came in, with no inlining at all.
        if (isUnprofiled(graph.method())) {
            return;
        }

        super.inlineIfProfiled(graph, context);
    }

    /**
     * Returns true if PGO is used and no profile for the given method has been found.
     */
    private static boolean isUnprofiled(ResolvedJavaMethod method) {
        // When no profile is being used, every method counts as profiled, so inlining always goes
        // ahead.
        if (!PGOFeature.Options.ProfilesUse.hasBeenSet()) {
            return false;
        }

        PgoProfileAggregator profileAggregator = ImageSingletons.lookup(PgoProfileAggregator.class);
        // A missing entry count is treated as zero: a method absent from the aggregator and a
        // method recorded with 0 entries are both skipped.
        return profileAggregator.getMethodEntryCount((HostedMethod) method).orElse(0L) == 0;
    }

    protected PriorityInliner createInliner(HighTierContext context, StructuredGraph outerGraph, InliningPolicy.Strategy policy, IntrinsificationPhase intrinsificationPhase) {
        // Each inliner gets a new graph cache, which is shared by the call tree built here and by
        // the PgoInliner, so cached callee graphs last only for one outer graph.
        GraphCache<ResolvedJavaMethod, StructuredGraph> graphCache = new GraphCache<>();
        CallTree snippetReflection = createCallTree(graphCache, outerGraph);
        return new PgoInliner(policy, intrinsificationPhase, context, graphCache, snippetReflection);
    }

    /**
     * Retrieves the canonicalizer.
     *
     * @return the canonicalizer used to canonicalize the graph after inlining
     */
    public CanonicalizerPhase getCanonicalizer() {
        return canonicalizer;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        inlineIfProfiled(graph, context);
    }

    /**
     * Non-static so that it can read the outer phase's canonicalizer, context provider, universe,
     * runtime configuration and high tier suite.
     */
    private class PgoInliner extends PriorityInliner {
        private final GraphCache<ResolvedJavaMethod, StructuredGraph> graphCache;

        PgoInliner(InliningPolicy.Strategy policy, IntrinsificationPhase intrinsificationPhase, HighTierContext outerContext, GraphCache<ResolvedJavaMethod, StructuredGraph> graphCache,
                   CallTree snippetReflection) {
            super(ProfileGuidedInlinePhase.this.canonicalizer, policy, intrinsificationPhase, outerContext, ProfileGuidedInlinePhase.this.contextProvider, graphCache, snippetReflection,
                            ProfileGuidedInlinePhase.this.inliningSettings);
            this.graphCache = graphCache;
        }

        public GraphCache.Entry<ResolvedJavaMethod, StructuredGraph> obtainInlineGraph(ResolvedJavaMethod method, Invoke invoke, boolean trackNodeSourcePosition, NodeSourcePosition position) {
            assert method instanceof HostedMethod;

            // The cache is consulted only when UseGraphCache is on; otherwise every request builds
            // a new callee graph.
            GraphCache.Entry<ResolvedJavaMethod, StructuredGraph> inlineGraph = PriorityInlineOptions.Options.UseGraphCache.getValue(getOptions()) ? graphCache.lookup(method) : null;
            if (inlineGraph == null) {
                HostedMethod hostedMethodToInline = (HostedMethod) method;
                assert hostedMethodToInline.compilationInfo.getGraph() != null;
                StructuredGraph originalGraph = hostedMethodToInline.compilationInfo.getGraph();
                // Works on a copy so that the phases below and the later inlining never change the
                // graph stored in the method's compilation info.
                StructuredGraph graphToInline = (StructuredGraph) originalGraph.copy(getDebug());
                new BoxNodeIdentityPhase().apply(graphToInline, getProviders());

                // The providers come from the backend chosen for this method, and the context
                // built from them is used for both profile phases below.
                HostedProviders providers = (HostedProviders) runtimeConfig.lookupBackend(method).getProviders();
                HighTierContext context = new HighTierContext(providers, highTierSuite, optimisticOptimizations);
                if (PGOFeature.Options.ProfilesUse.hasBeenSet()) {
                    // The call context is taken from the invoke's source position, so the same
                    // callee can get different profiles at different call sites.
                    List<MethodKey> contexts = ProfileApplyPhase.contextOfPosition(position);
                    if (PGOFeature.Options.EnablePGOContextSensitivity.getValue()) {
                        // The cache is keyed by method alone, so a cached graph annotated for one
                        // call context would otherwise be reused at a site with a different
                        // context.
                        assert !PriorityInlineOptions.Options.UseGraphCache.getValue(getOptions());
                        assert contextProvider != null : "Provider must not be null";
                        new ProfileApplyPhase(contexts, universe, null).apply(graphToInline, context);
                    }

                    if (PGOFeature.Options.VerifyPGOProfiles.getValue()) {
                        // Only checks the copy: it compares the graph's branch and receiver-type
                        // probabilities with the aggregated profiles, allowing a tolerance of
                        // 0.03, and reports any mismatch.
                        new ProfileAnnotationPhase(contexts, universe).apply(graphToInline, context);
                    }
                }

                // With caching on, the entry is keyed by the method so that later lookups find it;
                // otherwise the entry is not registered under any key.
                inlineGraph = PriorityInlineOptions.Options.UseGraphCache.getValue(getOptions()) ? getEntryFactory().create(method, graphToInline) : getEntryFactory().create(graphToInline);
            }

            // Counts the callee's nodes on every request, cache hits included, so the total grows
            // with each inlined use.
            inlinedNodeCount += inlineGraph.getGraph().getNodeCount();
            assert !trackNodeSourcePosition || inlineGraph.getGraph().trackNodeSourcePosition();
            return inlineGraph;
        }

        @Override
        public CallTreeNode decideInlining(Invoke invoke, double invokeProbability, List<CallHierarchy.Element> currentHierarchy) {
            // Invokes not marked for inlining become terminal call tree nodes with
            // NOT_USED_FOR_INLINING and never reach the superclass policy.
            if (!invoke.useForInlining()) {
                return createTerminalNode(invoke, invokeProbability, DecisionReason.NOT_USED_FOR_INLINING, currentHierarchy);
            } else {
                return super.decideInlining(invoke, invokeProbability, currentHierarchy);
            }
        }

        protected CutoffNode createCutoffNode(Invoke invoke, ResolvedJavaMethod targetMethod, ResolvedJavaType holderType, ResolvedJavaType declaredHolder, boolean holderKnown, double invokeProbability,
                        EnumSet<ParameterProperty> wordParameterPositions, List<CallHierarchy.Element> currentHierarchy) {

            return new SvmCutoffNode(invoke, invokeProbability, targetMethod, holderType, declaredHolder, holderKnown, wordParameterPositions, currentHierarchy);
        }

        protected EnumSet<ParameterProperty> computeWordParameters(Invoke invoke) {
            // The supplier gives ParameterProperty.compute the declared parameter stamps of the
            // target method, adjusted for word types.
            return ParameterProperty.compute(invoke, () -> {
                Stamp[] originalStamps = StampFactory.createParameterStamps(invoke.asNode().graph().getAssumptions(), invoke.callTarget().targetMethod(), true);
                for (int i = 0; i < originalStamps.length; i++) {
                    // An object parameter whose declared hosted type is a word type is given the
                    // machine word stamp instead; the assertion checks that the actual argument
                    // already has word kind.
                    if (originalStamps[i].getStackKind().isObject() && ((ObjectStamp) originalStamps[i]).type() != null && ((HostedType) ((ObjectStamp) originalStamps[i]).type()).isWordType()) {
                        assert ParameterProperty.argumentStamps(invoke)[i].getStackKind() == FrameAccess.getWordKind();
                        originalStamps[i] = FrameAccess.getWordStamp();
                    }
                }
                return originalStamps;
            });
        }

    }

}
