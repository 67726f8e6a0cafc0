/*
 * Supplies the compiler pieces used when building a native image and for runtime compilation: a
 * lowering provider layered over the base Substrate one, high-level and LIR suites, a backend,
 * loop data and extra RISC-V vector match rules. createHostedInliners reorders the front of the
 * hosted high tier and inserts inlining phases, and removeDeoptTargetOptimizations strips or swaps
 * phases in suites that are already built. The runtimeConfiguration and hUniverse fields are null
 * until their setters run, and they are read only when the priority inliner is constructed.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseLockEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.writemotion.WriteMotionPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationPhase;
import com.oracle.graal.loops.enterprise.EnterpriseLoopsDataProviderImpl;
import com.oracle.graal.vector.lir.riscv64.RISCV64VectorNodeMatchRules;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateLoweringProviderFactory;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateBackendFactory;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.HostedGuardHoistingLoopDuplicationPolicies;
import com.oracle.svm.enterprise.hosted.phases.StringInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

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

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public class EnterpriseGraalConfiguration extends GraalConfiguration {

    /**
     * Set through setRuntimeConfiguration and passed to SubstratePriorityInliningPhase; stays null
     * if the setter is never called.
     */
    private RuntimeConfiguration runtimeConfiguration;
    /**
     * Same use as runtimeConfiguration: handed to the priority inliner.
     */
    private HostedUniverse hUniverse;
    private static final String COMPILER_CONFIGURATION_NAME = "enterprise";

    @Override
    public LoweringProvider createLoweringProvider(MetaAccessProvider metaAccess, ForeignCallsProvider foreignCalls, PlatformConfigurationProvider platformConfig, MetaAccessExtensionProvider metaAccessExtensionProvider) {
        SubstrateTarget target = SubstrateTarget.singleton();

        // The base Substrate lowering provider is built first and then wrapped by the enterprise
        // factory, which receives the target architecture, a flag that is false when the LLVM
        // backend is in use, the reference size, whether references are compressed and the object
        // alignment.
        DefaultJavaLoweringProvider basic = ImageSingletons.lookup(SubstrateLoweringProviderFactory.class).newLoweringProvider(metaAccess, foreignCalls, platformConfig,
                        metaAccessExtensionProvider, target);
        return ImageSingletons.lookup(EnterpriseSubstrateLoweringProviderFactory.class).newLoweringProvider(basic,
                        target.arch,
                        !SubstrateOptions.useLLVMBackend(),
                        ObjectLayout.singleton().getReferenceSize(),
                        ReferenceAccess.singleton().haveCompressedReferences(),
                        ObjectLayout.singleton().getAlignment());
    }

    @Override
    public Suites createSuites(OptionValues options, boolean hosted, Architecture arch) {
        // Hosted compilation gets the hosted loop duplication policies, runtime compilation the
        // default ones.
        GuardHoistingLoopDuplicationPhase.Policies policies = createGuardHoistingLoopDuplicationPolicies(hosted);

        Suites suites = ImageSingletons.lookup(EnterpriseSubstrateSuitesCreator.class).createSuites(options, policies, hosted);

        // Applied last, so it works on the suites the enterprise creator has already assembled.
        maybeAddRuntimeConstantBlinding(options, hosted, suites);
        return suites;
    }

    @Override
    public LIRSuites createLIRSuites(OptionValues options) {
        // LIR suites come from the same enterprise suites creator that builds the high-level
        // suites, through its getSuitesCreator.
        return ImageSingletons.lookup(EnterpriseSubstrateSuitesCreator.class).getSuitesCreator().createLIRSuites(options);
    }

    @Override
    public String getCompilerConfigurationName() {
        return "enterprise";
    }

    @Override
    public ListIterator<BasePhase<? super HighTierContext>> createHostedInliners(PhaseSuite<HighTierContext> highTier) {
        OptionValues options = HostedOptionValues.singleton().get();

        // BoxNodeIdentityPhase is moved here: it is taken out and reinserted right after the new
        // leading canonicalizer, so it runs once the graph has been canonicalized.
        highTier.removePhase(BoxNodeIdentityPhase.class);
        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
        highTier.prependPhase(canonicalizer);
        // findPhase matches the CanonicalizerPhase just prepended; each add through this iterator
        // inserts after the previous one, giving canonicalizer, BoxNodeIdentityPhase, priority
        // inliner, string inlining, then the remaining phases.
        ListIterator<BasePhase<? super HighTierContext>> position = highTier.findPhase(CanonicalizerPhase.class);
        position.add(new BoxNodeIdentityPhase());
        if (SubstrateEnterpriseOptions.AOTPriorityInline.getValue()) {
            // The priority inliner shares the prepended canonicalizer, and it gets PGO profiles
            // only when PGO is enabled; otherwise it gets null.
            position.add(new SubstratePriorityInliningPhase(canonicalizer, options, runtimeConfiguration,
                            CompileQueue.getOptimisticOpts(), hUniverse, highTier, PGOFeature.isPGOEnabled() ? PGOProfilesLookup.singleton() : null));
        }
        if (StringInliningSupport.useStringInlining()) {
            position.add(new StringInliningPhase());
        }
        // The returned iterator sits after the last inserted phase, so callers that add more
        // phases place them after the inliners.
        return position;
    }

    @Override
    public void populateMatchRuleRegistry(HashMap<Class<? extends NodeMatchRules>, EconomicMap<Class<? extends Node>, List<MatchStatement>>> matchRuleRegistry) {
        // The base registry is filled first; RISC-V vector rules are added only when the target
        // architecture is RISCV64.
        super.populateMatchRuleRegistry(matchRuleRegistry);
        if (SubstrateTarget.getArchitecture() instanceof RISCV64) {
            populateMatchRuleRegistry(matchRuleRegistry, RISCV64VectorNodeMatchRules.class);
        }
    }

    @Override
    public SubstrateBackend createBackend(Providers newProviders) {
        return EnterpriseSubstrateBackendFactory.get().newBackend(newProviders);
    }

    @Override
    public LoopsDataProvider createLoopsDataProvider() {
        return new EnterpriseLoopsDataProviderImpl();
    }

    @Override
    public void removeDeoptTargetOptimizations(Suites suites) {
        PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
        // A null iterator means the low tier has no DuplicationPhase, and nothing is swapped.
        ListIterator<BasePhase<? super LowTierContext>> it = lowTier.findPhase(DuplicationPhase.class);
        if (it != null) {
            // The iterator from findPhase is stepped back one element to reach the matched phase
            // instance, whose copy without constant-input replacement then takes its place.
            DuplicationPhase duplicationPhase = (DuplicationPhase) it.previous();
            // guarantee stops the build if the replacement did not happen.
            VMError.guarantee(lowTier.replacePhase(DuplicationPhase.class, duplicationPhase.copyWithoutReplaceConstantInputs()));
        }
        PhaseSuite<HighTierContext> highTier = suites.getHighTier();
        // Removal is required, and checked by guarantee, only when the option says the inliner was
        // installed.
        if (SubstrateEnterpriseOptions.AOTPriorityInline.getValue()) {
            VMError.guarantee(highTier.removePhase(SubstratePriorityInliningPhase.class));
        }
        PhaseSuite<MidTierContext> midTier = suites.getMidTier();
        // The lock elimination phase is removed only when OptLockElimination is on in the hosted
        // options, and in that case it must be present.
        if (EnterpriseMidTier.Options.OptLockElimination.getValue(HostedOptionValues.singleton().get())) {
            VMError.guarantee(midTier.removePhase(EnterpriseLockEliminationPhase.class));
        }
        // WriteMotionPhase is removed without a guarantee, so a mid tier that lacks it is
        // accepted.
        midTier.removePhase(WriteMotionPhase.class);
    }

    public void setRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) {
        this.runtimeConfiguration = runtimeConfiguration;
    }

    public void setHostedUniverse(HostedUniverse hUniverse) {
        this.hUniverse = hUniverse;
    }

    private static GuardHoistingLoopDuplicationPhase.Policies createGuardHoistingLoopDuplicationPolicies(boolean hosted) {
        if (hosted) {
            return new HostedGuardHoistingLoopDuplicationPolicies();
        } else {
            return new GuardHoistingLoopDuplicationPhase.Policies();
        }
    }
}
