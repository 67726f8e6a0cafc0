/*
 * Supplies the enterprise compiler setup for image builds on AMD64 and AArch64: lowering
 * providers, optimization suites, hosted inlining phases, match rules and backends.
 * createHostedInliners adds inlining and string lowering phases to the high tier. It depends on
 * the runtime configuration builder and hosted universe stored by the two setters, so those need
 * to be set first. removeDeoptTargetOptimizations later takes from a finished suite the deopt
 * target optimization, the inlining phases createHostedInliners adds, and lock elimination,
 * checking the same options each was added under.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.enterprise.aarch64.AArch64LoweringSupport;
import com.oracle.graal.enterprise.aarch64match.EnterpriseAArch64NodeMatchRules;
import com.oracle.graal.enterprise.amd64.AMD64LoweringSupport;
import com.oracle.graal.enterprise.amd64match.EnterpriseAMD64NodeMatchRules;
import com.oracle.graal.enterprise.config.EnterpriseCompilerConfiguration;
import com.oracle.graal.enterprise.config.EnterpriseOptions;
import com.oracle.graal.enterprise.deopt.DeoptTargetOptimizingPhase;
import com.oracle.graal.enterprise.lowtier.AMD64LowTierPhase;
import com.oracle.graal.enterprise.midtier.MidTierOptimizationPhase;
import com.oracle.graal.enterprise.phases.LockEliminationPhase;
import com.oracle.graal.enterprise.phases.WriteBarrierEliminationPhase;
import com.oracle.graal.enterprise.phases.WriteBarrierVerificationPhase;
import com.oracle.graal.enterprise.vectorization.Vectorizer;
import com.oracle.graal.phases.preciseinline.priorityinline.LargeMethodHeuristicWithTrivial;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlining;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.code.SubstrateLoweringProviderFactory;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.AArch64LoweringProvider;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.InlinedStringSupport;
import com.oracle.svm.enterprise.core.amd64.AMD64LoweringProvider;
import com.oracle.svm.enterprise.hosted.phases.HostedPriorityInlinePhase;
import com.oracle.svm.enterprise.hosted.phases.InlinedStringLoweringPhase;
import com.oracle.svm.enterprise.hosted.phases.PartialEscapeInliningPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.core.common.spi.ForeignCallsProvider;
import jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider;
import jdk.graal.compiler.core.gen.NodeMatchRules;
import jdk.graal.compiler.core.match.MatchRuleRegistry;
import jdk.graal.compiler.core.match.MatchStatement;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.graal.compiler.nodes.spi.PlatformConfigurationProvider;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.DeadCodeEliminationPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseGraalConfiguration extends GraalConfiguration {

    /**
     * Both fields are read only by createHostedInliners and stay null until their setters run.
     */
    private SharedRuntimeConfigurationBuilder runtimeConfigBuilder;
    private HostedUniverse hostedUniverse;
    private static final String COMPILER_CONFIGURATION_NAME = "enterprise";

    @Override
    public LoweringProvider createLoweringProvider(MetaAccessProvider metaAccess, ForeignCallsProvider foreignCalls, PlatformConfigurationProvider platformConfig,
                    MetaAccessExtensionProvider metaAccessExtensionProvider) {
        // The base lowering provider comes from the registered factory. It is then wrapped by an
        // architecture-specific provider that also receives a helper.
        SubstrateLoweringProviderFactory loweringProviderFactory = ImageSingletons.lookup(SubstrateLoweringProviderFactory.class);
        var baseLowering = loweringProviderFactory.newLoweringProvider(metaAccess, foreignCalls, platformConfig, metaAccessExtensionProvider, ConfigurationValues.getTarget());
        var arch = ConfigurationValues.getTarget().arch;
        if (arch instanceof AMD64) {
            // The helper is told whether the LLVM backend is off and is given the object layout's
            // reference size and alignment.
            AMD64LoweringSupport amd64Helper = new AMD64LoweringSupport((AMD64) ConfigurationValues.getTarget().arch,
                            !SubstrateOptions.useLLVMBackend(), ConfigurationValues.getObjectLayout().getReferenceSize(),
                            ConfigurationValues.getObjectLayout().getAlignment());
            return new AMD64LoweringProvider(baseLowering, amd64Helper);
        } else if (arch instanceof AArch64) {
            AArch64LoweringSupport aarch64Helper = new AArch64LoweringSupport((AArch64) ConfigurationValues.getTarget().arch,
                            !SubstrateOptions.useLLVMBackend(), ConfigurationValues.getObjectLayout().getReferenceSize(),
                            ConfigurationValues.getObjectLayout().getAlignment());
            return new AArch64LoweringProvider(baseLowering, aarch64Helper);
        } else {
            // Architectures other than AMD64 and AArch64 are rejected.
            throw GraalError.shouldNotReachHere("Unsupported architecture " + arch);
        }
    }

    @Override
    public Suites createSuites(OptionValues options, boolean isMultiThreaded) {
        /* Priority inlining and deopt vectorization are disabled for these suites. */
        OptionValues ourOptions = new OptionValues(options,
                        PriorityInlining.Options.UsePriorityInlining, false, Vectorizer.Options.VectorizeDeopts, false);
        // Suites are built from the enterprise compiler configuration with the overridden options,
        // while the option checks below still read the caller's options.
        Suites suites = Suites.createSuites(new EnterpriseCompilerConfiguration(), ourOptions);
        // findPhase returns an iterator just after the found phase. previous() steps back, so
        // add() inserts AMD64LowTierPhase directly before DeadCodeEliminationPhase.
        if (ConfigurationValues.getTarget().arch instanceof AMD64) {
            var iter = suites.getLowTier().findPhase(DeadCodeEliminationPhase.class);
            iter.previous();
            iter.add(new AMD64LowTierPhase());
        }

        if (SubstrateOptions.UseCardRememberedSetHeap.getValue()) {
            // Here add() inserts right after WriteBarrierAdditionPhase, and a second add() lands
            // after the first. The order becomes addition, elimination, verification.
            var iter = suites.getMidTier().findPhase(WriteBarrierAdditionPhase.class);
            if (EnterpriseOptions.Options.OptWriteBarrierElimination.getValue(options)) {
                iter.add(new WriteBarrierEliminationPhase());
            }
            if (GraalOptions.VerifyPhases.getValue(options)) {
                iter.add(new WriteBarrierVerificationPhase());
            }
        }
        // Multithreaded compilation drops MidTierOptimizationPhase from the mid tier.
        if (isMultiThreaded) {
            suites.getMidTier().removePhase(MidTierOptimizationPhase.class);
        }
        return suites;
    }

    @Override
    public String getCompilerConfigurationName() {
        return "enterprise";
    }

    @Override
    public ListIterator<BasePhase<? super HighTierContext>> createHostedInliners(PhaseSuite<HighTierContext> highTier) {
        // Phases built here take the hosted options singleton rather than options from the suite.
        OptionValues options = HostedOptionValues.singleton();
        ListIterator<BasePhase<? super HighTierContext>> position = null;
        if (SubstrateOptions.AOTInline.getValue()) {
            CanonicalizerPhase canonicalizer = CanonicalizerPhase.create();
            // A canonicalizer is put at the front of the high tier, so findPhase finds it as the
            // first CanonicalizerPhase and leaves position just after it. Each later add() inserts
            // after the previous one, so the order becomes canonicalizer, priority inlining,
            // partial escape inlining, string lowering.
            highTier.prependPhase(canonicalizer);
            position = highTier.findPhase(CanonicalizerPhase.class);
            if (InlinedStringSupport.AOTPriorityInline.getValue()) {
                // Priority inlining uses the stored runtime configuration builder and hosted
                // universe, the compile queue's optimistic optimizations and a large-method
                // heuristic.
                HostedPriorityInlinePhase hostedPriorityInline = new HostedPriorityInlinePhase(canonicalizer, options,
                                runtimeConfigBuilder, CompileQueue.getOptimisticOpts(),
                                hostedUniverse, highTier, new LargeMethodHeuristicWithTrivial());
                position.add(hostedPriorityInline);
            }
            if (InlinedStringSupport.UsePartialEscapeSelectiveInlining.getValue()) {
                PartialEscapeInliningPhase peInlining = new PartialEscapeInliningPhase(canonicalizer, options);
                position.add(peInlining);
            }
        }
        // Without AOTInline there is no position, so string lowering goes to the very front of the
        // high tier.
        if (InlinedStringSupport.useStringInlining()) {
            InlinedStringLoweringPhase stringLowering = new InlinedStringLoweringPhase(CanonicalizerPhase.create());
            if (position != null) {
                position.add(stringLowering);
            } else {
                highTier.prependPhase(stringLowering);
            }
        }
        // The returned iterator is null when AOTInline is off. Otherwise it sits after the last
        // phase inserted here, so the caller can insert further phases at that point.
        return position;
    }

    @Override
    public void populateMatchRuleRegistry(HashMap<Class<? extends NodeMatchRules>, EconomicMap<Class<? extends Node>, List<MatchStatement>>> registry) {
        // The base rules are registered first. Then the enterprise rule class for the target
        // architecture is added under its own class key, with rules created from that class.
        super.populateMatchRuleRegistry(registry);
        Class<? extends NodeMatchRules> nodeMatchRules;
        var arch = ConfigurationValues.getTarget().arch;
        if (arch instanceof AMD64) {
            nodeMatchRules = EnterpriseAMD64NodeMatchRules.class;
        } else if (arch instanceof AArch64) {
            nodeMatchRules = EnterpriseAArch64NodeMatchRules.class;
        } else {
            throw VMError.shouldNotReachHere("Can not instantiate NodeMatchRules for architecture " + arch.getName());
        }
        registry.put(nodeMatchRules, MatchRuleRegistry.createRules(nodeMatchRules));
    }

    @Override
    public SubstrateBackend createBackend(Providers newProviders) {
        // Backend creation is delegated to the BackendFactory instance.
        return BackendFactory.instance().createBackend(newProviders);
    }

    @Override
    public void removeDeoptTargetOptimizations(Suites suites) {
        PhaseSuite<LowTierContext> lowTier = suites.getLowTier();
        // findPhase returns null when the low tier has no DeoptTargetOptimizingPhase, and then
        // nothing is replaced. Otherwise previous() yields the found phase instance.
        ListIterator<BasePhase<? super LowTierContext>> currentPosition = lowTier.findPhase(DeoptTargetOptimizingPhase.class);
        if (currentPosition != null) {
            DeoptTargetOptimizingPhase phase = (DeoptTargetOptimizingPhase) currentPosition.previous();
            // The guarantee fails the build unless the phase is replaced by its variant without
            // deopt target optimizations.
            VMError.guarantee(lowTier.replacePhase(DeoptTargetOptimizingPhase.class, phase.withoutDeoptTargetOptimizations()));
        }

        PhaseSuite<HighTierContext> highTier = suites.getHighTier();
        // These removals check the same options under which createHostedInliners added the phases,
        // so each guarantee expects the phase to be present.
        if (SubstrateOptions.AOTInline.getValue()) {
            if (InlinedStringSupport.AOTPriorityInline.getValue()) {
                VMError.guarantee(highTier.removePhase(HostedPriorityInlinePhase.class));
            }
            if (InlinedStringSupport.UsePartialEscapeSelectiveInlining.getValue()) {
                VMError.guarantee(highTier.removePhase(PartialEscapeInliningPhase.class));
            }
        }
        // Lock elimination is removed from the mid tier when OptLockElimination is on, under the
        // same guarantee.
        if (EnterpriseOptions.Options.OptLockElimination.getValue(HostedOptionValues.singleton())) {
            VMError.guarantee(suites.getMidTier().removePhase(LockEliminationPhase.class));
        }
    }

    /**
     * Must be called before createHostedInliners when priority inlining is used, because the value
     * is read there.
     */
    public void setRuntimeConfigBuilder(SharedRuntimeConfigurationBuilder runtimeConfigurationBuilder) {
        this.runtimeConfigBuilder = runtimeConfigurationBuilder;
    }

    /**
     * Like the builder, this value is read by createHostedInliners for priority inlining and must
     * be set before it runs.
     */
    public void setHostedUniverse(HostedUniverse hostedUniverse) {
        this.hostedUniverse = hostedUniverse;
    }
}
