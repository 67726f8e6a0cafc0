/*
 * Enterprise Graal compiler configuration for native images. It gets lowering, phase suites, LIR
 * suites, the backend and loop data by delegating to image singletons such as
 * EnterpriseLoweringProviderFactory, CompilerConfigProvider and SubstrateBackendProvider. For
 * hosted compilation it rebuilds the front of the high tier with a canonicalizer and optional
 * priority and string inlining phases. It also strips phases that must not run on deoptimization
 * targets. The runtime configuration and hosted universe are injected through setters and used
 * only by the priority inlining phase.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseLockEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.writemotion.WriteMotionPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationPhase;
import com.oracle.graal.loops.enterprise.EnterpriseLoopsDataProvider;
import com.oracle.graal.vector.lir.riscv64.RISCV64VectorNodeMatchRules;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateLoweringProviderFactory;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.core.SubstrateBackendProvider;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.code.CompilerConfigProvider;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseLoweringProviderFactory;
import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.EnterpriseDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.StringInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import jdk.graal.compiler.core.common.spi.ForeignCallsProvider;
import jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider;
import jdk.graal.compiler.core.gen.NodeMatchRules;
import jdk.graal.compiler.core.match.MatchStatement;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.lir.phases.LIRSuites;
import jdk.graal.compiler.nodes.spi.LoopsDataProvider;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.graal.compiler.nodes.spi.PlatformConfigurationProvider;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.BoxNodeIdentityPhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.riscv64.RISCV64;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseGraalConfiguration extends GraalConfiguration {
    /**
     * Set by setRuntimeConfiguration; it is null until then and is passed unchanged to
     * SubstratePriorityInliningPhase.
     */
    private RuntimeConfiguration runtimeConfiguration;
    private HostedUniverse hostedUniverse;

    @Override
    public LoweringProvider createLoweringProvider(MetaAccessProvider metaAccess, ForeignCallsProvider foreignCalls, PlatformConfigurationProvider platformConfig,
                    MetaAccessExtensionProvider metaAccessExtensionProvider) {
        // The platform's base Substrate lowering provider is built first, then wrapped by the
        // enterprise factory together with target layout facts.
        DefaultJavaLoweringProvider baseProvider = ImageSingletons.lookup(SubstrateLoweringProviderFactory.class).newLoweringProvider(metaAccess,
                foreignCalls,
                platformConfig,
                metaAccessExtensionProvider,
                ConfigurationValues.getTarget());

        // The third argument is true unless the LLVM backend is in use; the others give the
        // architecture, the reference size, whether references are compressed, and the object
        // alignment.
        return ImageSingletons.lookup(EnterpriseLoweringProviderFactory.class)
                .createLoweringProvider(
                        baseProvider,
                        ConfigurationValues.getTarget().arch,
                        !SubstrateOptions.useLLVMBackend(),
                        ConfigurationValues.getObjectLayout().getReferenceSize(),
                        ReferenceAccess.singleton().haveCompressedReferences(),
                        ConfigurationValues.getObjectLayout().getAlignment());
    }

    @Override
    public Suites createSuites(OptionValues optionValues, boolean hosted, Architecture targetArchitecture) {
        // Hosted suites get EnterpriseDuplicationPhase and runtime suites get the plain
        // GuardHoistingLoopDuplicationPhase.Duplication; CompilerConfigProvider builds the rest of
        // the suites.
        var inliningPhase = createDuplicationPhase(hosted);
        return ImageSingletons.lookup(CompilerConfigProvider.class).createSuites(optionValues, inliningPhase, hosted);
    }

    @Override
    public LIRSuites createLIRSuites(OptionValues optionValues) {
        return ImageSingletons.lookup(CompilerConfigProvider.class).getLIRSuitesProvider().createLIRSuites(optionValues);
    }

    @Override
    public String getCompilerConfigurationName() {
        return "enterprise";
    }

    @Override
    public ListIterator<BasePhase<? super HighTierContext>> createHostedInliners(PhaseSuite<HighTierContext> highTier) {
        var options = HostedOptionValues.singleton();
        // BoxNodeIdentityPhase is taken out and put back after the new leading canonicalizer, so
        // the high tier starts with the canonicalizer, then box identity, then any inliners added
        // below.
        highTier.removePhase(BoxNodeIdentityPhase.class);
        var canonicalizer = CanonicalizerPhase.create();
        highTier.prependPhase(canonicalizer);
        ListIterator<BasePhase<? super HighTierContext>> result = highTier.findPhase(CanonicalizerPhase.class);
        // ListIterator.add inserts at the cursor and moves past the new element, so each later add
        // lands after the previous one and the returned iterator sits just after the last inserted
        // phase.
        result.add(new BoxNodeIdentityPhase());

        if (EnterpriseOptions.AOTPriorityInline.getValue()) {
            result.add(new SubstratePriorityInliningPhase(canonicalizer, options, runtimeConfiguration,
                    CompileQueue.getOptimisticOpts(), hostedUniverse, highTier,
                    PGOFeature.isPGOEnabled() ? PGOProfilesLookup.singleton() : null));
        }

        if (HybridState.useStringInlining()) {
            result.add(new StringInliningPhase());
        }

        return result;
    }

    private static final String configurationName = "enterprise";

    @Override
    public void populateMatchRuleRegistry(HashMap<Class<? extends NodeMatchRules>, EconomicMap<Class<? extends Node>, List<MatchStatement>>> registerMatchRuleMap) {
        super.populateMatchRuleRegistry(registerMatchRuleMap);
        // The RISC-V vector match rules are added on top of the common rules only when the target
        // is RISCV64.
        if (ConfigurationValues.getTarget().arch instanceof RISCV64) {
            this.populateMatchRuleRegistry(registerMatchRuleMap, RISCV64VectorNodeMatchRules.class);
        }
    }

    @Override
    public SubstrateBackend createBackend(Providers providers) {
        return SubstrateBackendProvider.get().createBackend(providers);
    }

    @Override
    public LoopsDataProvider createLoopsDataProvider() {
        return new EnterpriseLoopsDataProvider();
    }

    /**
     * Removes optimizations that must not run on deoptimization targets.
     */
    @Override
    public void removeDeoptTargetOptimizations(Suites suites) {
        // Replace the duplication phase of the low tier.
        PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
        // A null iterator means the low tier has no DuplicationPhase, and nothing is replaced.
        ListIterator<BasePhase<? super LowTierContext>> insertMemoryDuplicationIterator = lowTier.findPhase(DuplicationPhase.class);
        if (insertMemoryDuplicationIterator != null) {
            // The element before the cursor is the DuplicationPhase that was found, and its own
            // replacement phase is swapped in; guarantee fails if the replacement finds no match.
            DuplicationPhase duplicationPhase = (DuplicationPhase) insertMemoryDuplicationIterator.previous();
            VMError.guarantee(lowTier.replacePhase(DuplicationPhase.class, duplicationPhase.createReplacementPhase()));
        }

        // Prevent PriorityInlining from running on deoptimization targets.
        PhaseSuite<HighTierContext> highTier = suites.getHighTier();
        // Removal is required only when the option that adds the phase is on, so a missing phase
        // in that case fails the guarantee.
        if (EnterpriseOptions.AOTPriorityInline.getValue()) {
            VMError.guarantee(highTier.removePhase(SubstratePriorityInliningPhase.class));
        }

        // Prevent EnterpriseLockEliminationPhase from running on deoptimization targets.
        PhaseSuite<MidTierContext> midTier = suites.getMidTier();
        if (EnterpriseMidTier.Options.LockElimination.getValue(HostedOptionValues.singleton())) {
            VMError.guarantee(midTier.removePhase(EnterpriseLockEliminationPhase.class));
        }

        // Prevent WriteMotionPhase from running on deoptimization targets
        midTier.removePhase(WriteMotionPhase.class);
    }

    public void setRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) {
        this.runtimeConfiguration = runtimeConfiguration;
    }

    public void setHostedUniverse(HostedUniverse hostedUniverse) {
        this.hostedUniverse = hostedUniverse;
    }

    /**
     * The parameter receives createSuites' hosted flag; true selects the enterprise duplication
     * phase.
     */
    private static GuardHoistingLoopDuplicationPhase.Duplication createDuplicationPhase(boolean guardDuplication) {
        if (guardDuplication) {
            return new EnterpriseDuplicationPhase();
        }
        return new GuardHoistingLoopDuplicationPhase.Duplication();
    }
}
