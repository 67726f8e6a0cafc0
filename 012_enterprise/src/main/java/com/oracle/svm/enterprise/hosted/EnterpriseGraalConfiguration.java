/*
 * Supplies the compiler configuration used for both hosted and runtime compilation, handing most
 * of the work to image singletons looked up in ImageSingletons: lowering, tier suites, LIR suites
 * and backends. The runtimeConfiguration and hostedUniverse fields start null and are filled by
 * setters that feature f calls in beforeCompilation. createHostedInliners passes those fields to
 * the priority inlining phase, so that phase only receives real values when it is built after
 * those setters. removeDeoptTargetOptimizations takes suites built by createSuites and strips or
 * swaps phases for compiling deoptimization targets.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseLockEliminationPhase;
import com.oracle.graal.compiler.enterprise.phases.writemotion.WriteMotionPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationPhase;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateLoweringProviderFactory;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.AuxiliaryImageOptions;
import com.oracle.svm.enterprise.core.EnterpriseBackendSupport;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseLoweringSupport;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSuitesSupport;
import com.oracle.svm.enterprise.core.hybrid.HybridSupport;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.HostedDuplicationPolicy;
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
     * Null until setRuntimeConfiguration runs; read only by createHostedInliners, which passes it
     * to the priority inlining phase.
     */
    private RuntimeConfiguration runtimeConfiguration;
    /**
     * Null until setHostedUniverse runs; like runtimeConfiguration, it is read only when building
     * the priority inlining phase.
     */
    private HostedUniverse hostedUniverse;

    @Override
    @SuppressWarnings("unchecked")
    public LoweringProvider createLoweringProvider(MetaAccessProvider metaAccess, ForeignCallsProvider foreignCalls, PlatformConfigurationProvider platformConfig,
                    MetaAccessExtensionProvider metaAccessExtensionProvider) {
        // Builds the base lowering provider for the current target first; the enterprise lowering
        // support then receives it along with the architecture, whether the LLVM backend is off,
        // reference size, whether references are compressed, and object alignment.
        DefaultJavaLoweringProvider lowering = ImageSingletons.lookup(SubstrateLoweringProviderFactory.class)
                        .newLoweringProvider(metaAccess, foreignCalls, platformConfig, metaAccessExtensionProvider, ConfigurationValues.getTarget());
        var substrateTeeBackend = ImageSingletons.lookup(EnterpriseLoweringSupport.class);
        return substrateTeeBackend.createLoweringProvider(lowering, ConfigurationValues.getTarget().arch, !SubstrateOptions.useLLVMBackend(),
                        ConfigurationValues.getObjectLayout().getReferenceSize(), ReferenceAccess.singleton().haveCompressedReferences(), ConfigurationValues.getObjectLayout().getAlignment());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Suites createSuites(OptionValues options, boolean hosted, Architecture target) {
        // The duplication policy depends on whether the suites are for hosted compilation (see
        // createDuplicationPhase); building the suites themselves is delegated to the
        // EnterpriseSuitesSupport singleton.
        GuardHoistingLoopDuplicationPhase.Policy duplicationPhase = createDuplicationPhase(hosted);
        return ImageSingletons.lookup(EnterpriseSuitesSupport.class).createSuites(options, duplicationPhase, hosted);
    }

    @Override
    @SuppressWarnings("unchecked")
    public LIRSuites createLIRSuites(OptionValues options) {
        // LIR suites come from the suites provider of the same EnterpriseSuitesSupport singleton
        // that builds the tier suites in createSuites.
        return ImageSingletons.lookup(EnterpriseSuitesSupport.class).getSuitesProvider().createLIRSuites(options);
    }

    @Override
    public String getCompilerConfigurationName() {
        return CONFIGURATION_NAME;
    }

    /**
     * Creates a list of hosted inliner phases.
     */
    @SuppressWarnings("unchecked")
    public ListIterator<BasePhase<? super HighTierContext>> createHostedInliners(PhaseSuite<HighTierContext> suite) {
        // Options come from the hosted singleton rather than a parameter, so the priority inliner
        // sees the build's own option values.
        OptionValues options = HostedOptionValues.singleton();
        // BoxNodeIdentityPhase is moved: it is removed from its old place and reinserted right
        // after a new canonicalizer put at the very front. findPhase finds that prepended
        // canonicalizer first, and add inserts after it, so the suite starts canonicalizer, box
        // identity, then any inliners added below.
        suite.removePhase(BoxNodeIdentityPhase.class);

        CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
        suite.prependPhase(canonicalizer);
        ListIterator<BasePhase<? super HighTierContext>> iterator = suite.findPhase(CanonicalizerPhase.class);
        iterator.add(new BoxNodeIdentityPhase());

        // The priority inliner gets the same canonicalizer instance, the suite itself and both
        // fields set by the setters; with PGO off it gets null instead of the profiles lookup.
        if (AuxiliaryImageOptions.AOTPriorityInline.getValue()) {
            iterator.add(new SubstratePriorityInliningPhase(canonicalizer, options, runtimeConfiguration, CompileQueue.getOptimisticOpts(), hostedUniverse, suite, PGOFeature.isPGOEnabled() ? PGOProfilesLookup.singleton() : null));
        }

        // Each add inserts at the iterator position after the previous add, so with both options
        // on the order is priority inliner, then string inlining.
        if (HybridSupport.useStringInlining()) {
            iterator.add(new StringInliningPhase());
        }
        // The iterator stays just after the last phase added, so a caller can keep inserting
        // phases in sequence.
        return iterator;
    }

    @Override
    public void populateMatchRuleRegistry(HashMap<Class<? extends NodeMatchRules>, EconomicMap<Class<? extends Node>, List<MatchStatement>>> registry) {
        super.populateMatchRuleRegistry(registry);

        // Only RISC-V 64 targets pass one extra class to the two-argument overload, after the base
        // registrations from the superclass.
        if (ConfigurationValues.getTarget().arch instanceof RISCV64) {
            populateMatchRuleRegistry(registry, com.oracle.graal.vector.lir.riscv64.a.class);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public SubstrateBackend createBackend(Providers providers) {
        EnterpriseBackendSupport reg = EnterpriseBackendSupport.singleton();
        return reg.createBackend(providers);
    }

    /**
     * Creates the enterprise {@link LoopsDataProvider}.
     */
    @Override
    public LoopsDataProvider createLoopsDataProvider() {
        return new com.oracle.graal.loops.enterprise.f();
    }

    /**
     * Disables optimizations ran for deopt targets.
     */
    @Override
    public void removeDeoptTargetOptimizations(Suites suites) {
        // findPhase returns null when the low tier has no DuplicationPhase. Otherwise previous()
        // steps back onto the found phase so that its bh() result can replace it, and the
        // guarantee fails the build if no replacement took place.
        PhaseSuite<LowTierContext> lowTierSuite = suites.getLowTier();
        ListIterator<BasePhase<? super LowTierContext>> lowTierIterator = lowTierSuite.findPhase(DuplicationPhase.class);
        if (lowTierIterator != null) {
            DuplicationPhase phase = (DuplicationPhase) lowTierIterator.previous();
            VMError.guarantee(lowTierSuite.replacePhase(DuplicationPhase.class, phase.bh()));
        }

        PhaseSuite<HighTierContext> highTierSuite = suites.getHighTier();
        // This is the same option that makes createHostedInliners add
        // SubstratePriorityInliningPhase, so with the option on a missing phase fails the
        // guarantee.
        if (AuxiliaryImageOptions.AOTPriorityInline.getValue()) {
            VMError.guarantee(highTierSuite.removePhase(SubstratePriorityInliningPhase.class));
        }

        PhaseSuite<MidTierContext> midTierSuite = suites.getMidTier();
        // The lock elimination phase must be present, and is removed, only when this option is
        // set; with it unset nothing is checked.
        if (EnterpriseMidTier.a.aO.getValue(HostedOptionValues.singleton())) {
            VMError.guarantee(midTierSuite.removePhase(EnterpriseLockEliminationPhase.class));
        }
        // WriteMotionPhase is removed in every case, and the result is not checked, so a suite
        // without it passes silently.
        midTierSuite.removePhase(WriteMotionPhase.class);
    }

    @SuppressWarnings("ConstantConditions")
    private static GuardHoistingLoopDuplicationPhase.Policy createDuplicationPhase(boolean onHostedTarget) {
        // Hosted compilation gets HostedDuplicationPolicy; runtime compilation gets the plain
        // GuardHoistingLoopDuplicationPhase policy.
        if (onHostedTarget) {
            return new HostedDuplicationPolicy();
        } else {
            return new GuardHoistingLoopDuplicationPhase.Policy();
        }
    }

    /**
     * Called from feature f before compilation; createHostedInliners reads the value afterwards.
     */
    public void setRuntimeConfiguration(RuntimeConfiguration runtimeConfiguration) {
        this.runtimeConfiguration = runtimeConfiguration;
    }

    /**
     * Called from feature f together with setRuntimeConfiguration, using the universe from the
     * same compilation access.
     */
    public void setHostedUniverse(HostedUniverse hostedUniverse) {
        this.hostedUniverse = hostedUniverse;
    }

    /**
     * Reported by getCompilerConfigurationName.
     */
    private static final String CONFIGURATION_NAME = "enterprise";
}
