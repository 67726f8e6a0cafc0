/*
 * Supplies the enterprise compiler setup for image builds. It wraps the standard lowering
 * provider, builds the tier and LIR suites through the enterprise suites creator, adds vector
 * match rules for the target architecture, and assembles the hosted inlining stage. The priority
 * inliner built in that stage reads the runtime configuration and hosted universe stored by the
 * two setters, so both setters must run before createHostedInliners.
 * removeDeoptTargetOptimizations later strips several enterprise phases from a given suite set.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseLockEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.writemotion.WriteMotionPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationPhase;
import com.oracle.graal.loops.enterprise.EnterpriseLoopsDataProvider;
import com.oracle.graal.vector.lir.aarch64.VectorAArch64MatchRules;
import com.oracle.graal.vector.lir.amd64.VectorAMD64MatchRules;
import com.oracle.graal.vector.lir.riscv64.VectorRISCV64MatchRules;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateLoweringProviderFactory;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.HostedGuardHoistingLoopDuplicationPolicies;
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
import jdk.graal.compiler.core.match.MatchRuleRegistry;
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
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.riscv64.RISCV64;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseGraalConfiguration extends GraalConfiguration {

    private static final String COMPILER_CONFIGURATION_NAME = "enterprise";

    /**
     * Set through setRuntimeConfiguration and passed to the priority inlining phase; it is null
     * until the setter runs.
     */
    private RuntimeConfiguration runtimeConfiguration;
    /**
     * Set through setHostedUniverse and, like the runtime configuration, handed to the priority
     * inlining phase.
     */
    private HostedUniverse hostedUniverse;

    @Override
    public LoweringProvider createLoweringProvider(MetaAccessProvider metaAccess, ForeignCallsProvider foreignCalls, PlatformConfigurationProvider platformConfig,
                    MetaAccessExtensionProvider metaAccessExtensionProvider) {
        // First builds the plain Java lowering provider for the image target. The enterprise
        // factory then wraps it, using the architecture, reference size, compressed-reference flag
        // and object alignment, and that wrapped provider is returned.
        DefaultJavaLoweringProvider actual = ((SubstrateLoweringProviderFactory) ImageSingletons.lookup(SubstrateLoweringProviderFactory.class))
                        .newLoweringProvider(metaAccess, foreignCalls, platformConfig, metaAccessExtensionProvider, ConfigurationValues.getTarget());

        // The boolean argument is true exactly when the LLVM backend is not in use.
        return ImageSingletons.lookup(EnterpriseSubstrateLoweringProviderFactory.class).newLoweringProvider(actual, ConfigurationValues.getTarget().arch, !SubstrateOptions.useLLVMBackend(),
                        ConfigurationValues.getObjectLayout().getReferenceSize(), ReferenceAccess.singleton().haveCompressedReferences(), ConfigurationValues.getObjectLayout().getAlignment());
    }

    @Override
    public Suites createSuites(OptionValues options, boolean hasDynamicInstantiationFeature, Architecture arch) {
        // The loop duplication policies depend on dynamic instantiation support; see
        // createLoopDuplicationPhase.
        return ImageSingletons
                        .lookup(EnterpriseSubstrateSuitesCreator.class).createSuites(options,
                                        createLoopDuplicationPhase(hasDynamicInstantiationFeature), hasDynamicInstantiationFeature);
    }

    @Override
    public LIRSuites createLIRSuites(OptionValues options) {
        // LIR suites come from the suites creator held by the same enterprise singleton that
        // createSuites uses.
        return ImageSingletons.lookup(EnterpriseSubstrateSuitesCreator.class).getSuitesCreator().createLIRSuites(options);
    }

    @Override
    public String getCompilerConfigurationName() {
        return COMPILER_CONFIGURATION_NAME;
    }

    @Override
    public ListIterator<BasePhase<? super HighTierContext>> createHostedInliners(PhaseSuite<HighTierContext> system) {
        OptionValues options = HostedOptionValues.singleton();
        // BoxNodeIdentityPhase is removed here and added back behind the new canonicalizer, so it
        // ends up right after the canonicalizer that now opens the suite.
        system.removePhase(BoxNodeIdentityPhase.class);
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
        system.prependPhase(canonicalizer);

        // Because the canonicalizer was just prepended, the lookup lands on it, and each add
        // inserts after the previous one. The resulting order is canonicalizer, box identity,
        // optional priority inliner, then optional string inlining. The returned iterator stays
        // after the last inserted phase, so the caller can add further phases there.
        ListIterator<BasePhase<? super HighTierContext>> itInlineStage = system.findPhase(CanonicalizerPhase.class);
        itInlineStage.add(new BoxNodeIdentityPhase());
        if (EnterpriseCoreOptions.AOTPriorityInline.getValue()) {
            // The profile lookup is passed only when PGO is enabled; otherwise the inliner
            // receives null.
            SubstratePriorityInliningPhase inliningPhase = new SubstratePriorityInliningPhase(canonicalizer, options, runtimeConfiguration, CompileQueue.getOptimisticOpts(),
                            hostedUniverse, system, PGOFeature.isPGOEnabled() ? PGOProfilesLookup.singleton() : null);
            itInlineStage.add(inliningPhase);
        }
        if (HybridSingleton.useStringInlining()) {
            itInlineStage.add(new StringInliningPhase());
        }
        return itInlineStage;
    }

    @Override
    public void populateMatchRuleRegistry(HashMap<Class<? extends NodeMatchRules>, EconomicMap<Class<? extends Node>, List<MatchStatement>>> registry) {
        super.populateMatchRuleRegistry(registry);
        Class<? extends NodeMatchRules> extraRuleCls;
        Architecture arch = ConfigurationValues.getTarget().arch;
        // Vector match rules are added on top of the base registry. Any architecture other than
        // AMD64, AArch64 or RISC-V 64 fails the build here.
        if (arch instanceof AMD64) {
            extraRuleCls = VectorAMD64MatchRules.class;
        } else if (arch instanceof AArch64) {
            extraRuleCls = VectorAArch64MatchRules.class;
        } else if (arch instanceof RISCV64) {
            extraRuleCls = VectorRISCV64MatchRules.class;
        } else {
            throw VMError.shouldNotReachHere("Can not instantiate NodeMatchRules for architecture " + arch.getName());
        }
        // The registry is keyed by rule class, so this entry replaces any existing entry for the
        // same class.
        registry.put(extraRuleCls, MatchRuleRegistry.createRules(extraRuleCls));
    }

    @Override
    public SubstrateBackend createBackend(Providers newProviders) {
        return BackendFactory.instance().createBackend(newProviders);
    }

    @Override
    public LoopsDataProvider createLoopsDataProvider() {
        return new EnterpriseLoopsDataProvider();
    }

    @Override
    public void removeDeoptTargetOptimizations(Suites suites) {
        PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
        // The null check covers a suite without a DuplicationPhase; in that case nothing is
        // replaced.
        ListIterator<BasePhase<? super LowTierContext>> iterator = lowTier.findPhase(DuplicationPhase.class);
        if (iterator != null) {
            // Stepping the iterator back once reads the phase that was found. That phase is then
            // swapped for the phase its bh() returns, and guarantee fails the build if the
            // replacement does not happen.
            BasePhase<? super LowTierContext> prev = iterator.previous();
            DuplicationPhase oldPhase = (DuplicationPhase) prev;
            VMError.guarantee(lowTier.replacePhase(DuplicationPhase.class, oldPhase.bh()));
        }
        PhaseSuite<HighTierContext> highTier = suites.getHighTier();
        // The priority inliner and enterprise lock elimination are removed only when their options
        // are on, and guarantee fails the build if either one is then missing. WriteMotionPhase is
        // removed without such a check.
        if (EnterpriseCoreOptions.AOTPriorityInline.getValue()) {
            VMError.guarantee(highTier.removePhase(SubstratePriorityInliningPhase.class));
        }
        PhaseSuite<MidTierContext> midTier = suites.getMidTier();
        if (EnterpriseMidTier.Options.EnterpriseLockElimination.getValue(HostedOptionValues.singleton())) {
            VMError.guarantee(midTier.removePhase(EnterpriseLockEliminationPhase.class));
        }
        midTier.removePhase(WriteMotionPhase.class);
    }

    public void setRuntimeConfiguration(@SuppressWarnings("hiding") final RuntimeConfiguration newRuntimeConfiguration) {
        runtimeConfiguration = newRuntimeConfiguration;
    }

    public void setHostedUniverse(@SuppressWarnings("hiding") HostedUniverse universe) {
        hostedUniverse = universe;
    }

    private static GuardHoistingLoopDuplicationPhase.Policies createLoopDuplicationPhase(boolean hasDynamicInstantiationFeature) {
        // With dynamic instantiation support the hosted policy subclass is used; otherwise the
        // default guard hoisting loop duplication policies apply.
        if (hasDynamicInstantiationFeature) {
            return new HostedGuardHoistingLoopDuplicationPolicies();
        } else {
            return new GuardHoistingLoopDuplicationPhase.Policies();
        }
    }
}
