// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal;

public class GraalConfiguration {

    private static GraalConfiguration hostedInstance;
    private static GraalConfiguration runtimeInstance;

    public static void setHostedInstanceIfEmpty(GraalConfiguration arg0) {
        if (hostedInstance == null) {
            hostedInstance = arg0;
        }
    }

    public static void setRuntimeInstance(GraalConfiguration arg0) {
        runtimeInstance = arg0;
    }

    /**
     * The factory methods below throw with this message, whereas the builder's class builds the
     * lowering provider, suites, LIR suites, backend and loops data provider it names.
     */
    private static final String UNSUPPORTED = "the builder's own compiler configuration exists only in the builder";

    public jdk.graal.compiler.nodes.spi.LoweringProvider createLoweringProvider(jdk.vm.ci.meta.MetaAccessProvider metaAccess, jdk.graal.compiler.core.common.spi.ForeignCallsProvider foreignCalls,
                    jdk.graal.compiler.nodes.spi.PlatformConfigurationProvider platformConfig, jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider metaAccessExtensionProvider) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public jdk.graal.compiler.phases.tiers.Suites createSuites(jdk.graal.compiler.options.OptionValues options, boolean hosted, jdk.vm.ci.code.Architecture arch) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public jdk.graal.compiler.lir.phases.LIRSuites createLIRSuites(jdk.graal.compiler.options.OptionValues options) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public String getCompilerConfigurationName() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /** Where the hosted inliners go in the high tier: after its first phase. */
    public java.util.ListIterator<jdk.graal.compiler.phases.BasePhase<? super jdk.graal.compiler.phases.tiers.HighTierContext>> createHostedInliners(
                    jdk.graal.compiler.phases.PhaseSuite<jdk.graal.compiler.phases.tiers.HighTierContext> highTier) {
        return highTier.getPhases().listIterator(Math.min(1, highTier.getPhases().size()));
    }

    /** Adds the match rules of the target; the base rules come from the builder. */
    public void populateMatchRuleRegistry(java.util.HashMap<Class<? extends jdk.graal.compiler.core.gen.NodeMatchRules>, org.graalvm.collections.EconomicMap<Class<? extends jdk.graal.compiler.graph.Node>, java.util.List<jdk.graal.compiler.core.match.MatchStatement>>> matchRuleRegistry) {
    }

    public com.oracle.svm.core.graal.code.SubstrateBackend createBackend(jdk.graal.compiler.phases.util.Providers newProviders) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    public jdk.graal.compiler.nodes.spi.LoopsDataProvider createLoopsDataProvider() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    /** Removes the phases that deoptimization targets must not run; the builder's own suites have none. */
    public void removeDeoptTargetOptimizations(jdk.graal.compiler.phases.tiers.Suites suites) {
    }

    public static GraalConfiguration hostedInstance() {
        return hostedInstance;
    }
}
