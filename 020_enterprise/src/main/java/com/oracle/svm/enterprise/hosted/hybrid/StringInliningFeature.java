/*
 * Configures the String inlining optimization across the image build phases. It is hidden, and it
 * is part of the configuration only when HybridSingleton reports inlining as enabled. At setup it
 * rejects just-in-time compilation and the LLVM backend. It registers the hybrid arraycopy foreign
 * calls and lowerings, and creates the StringInliningSupport singleton before analysis. After
 * analysis it rejects Unsafe or reflective access to String.value and reflective String
 * constructors. Before the universe is built it hands StringInliningSupport the hosted meta access
 * that its lazy getters need.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.RuntimeCompilation;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.hybrid.HybridArraycopySnippets;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.reflect.ReflectionHostedSupport;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Sets up the String inlining optimization, which lays out Strings as hybrid objects with the bytes
 * of String.value inlined, and reports configurations that cannot be used together with it.
 */
@AutomaticallyRegisteredFeature
final class StringInliningFeature implements InternalFeature {
    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return HybridSingleton.useStringInlining();
    }

    @Override
    @SuppressWarnings("unused")
    public void afterRegistration(AfterRegistrationAccess access) {
        // The singleton is registered here, before any of the later hooks query HybridSingleton.
        ImageSingletons.add(HybridSingleton.class, new HybridSingleton());
    }

    @Override
    @SuppressWarnings("unused")
    public void duringSetup(DuringSetupAccess access) {
        // Each hook checks the option again and returns early when inlining is off.
        if (!HybridSingleton.useStringInlining()) {
            return;
        }
        // The checks are chained with else-if, so at most one incompatibility is reported per
        // build.
        if (RuntimeCompilation.isEnabled()) {
            reportOptionError("The String inlining optimization is not supported when just-in-time compilation is used. Disable the String inlining optimization through the option '%s'.");
        } else if (SubstrateOptions.useLLVMBackend()) {
            reportOptionError("The String inlining optimization cannot be used with the LLVM backend. Disable the String inlining optimization through the option '%s'.");
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        if (!HybridSingleton.useStringInlining()) {
            return;
        }
        HybridArraycopySnippets.registerForeignCalls(foreignCalls);
    }

    @Override
    @SuppressWarnings("unused")
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings,
                    boolean hosted) {
        if (!HybridSingleton.useStringInlining()) {
            return;
        }
        new HybridArraycopySnippets(options, providers, lowerings);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (!HybridSingleton.useStringInlining()) {
            return;
        }
        FeatureImpl.BeforeAnalysisAccessImpl config = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        // The analysis meta access is needed to resolve the String type and String.value. Every
        // later getInstance() call depends on this registration.
        ImageSingletons.add(StringInliningSupport.class, new StringInliningSupport(config.getMetaAccess()));
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (!HybridSingleton.useStringInlining()) {
            return;
        }
        // Direct memory access to String.value conflicts with a layout that inlines its bytes into
        // the String, so it is reported here.
        if (StringInliningSupport.getInstance().getAnalysisValueField().isUnsafeAccessed()) {
            reportOptionError("String.value is accessed through reflection or via sun.misc.Unsafe. Remove the access, or disable the String inlining " +
                            "optimization through the option '%s'.");
        }

        ReflectionHostedSupport reflectionHostedSupport = (ReflectionHostedSupport) ImageSingletons.lookup(ReflectionHostedSupport.class);
        AnalysisMethod[] stringConstructors = StringInliningSupport.getInstance().getStringConstructors();
        for (AnalysisMethod constructor : stringConstructors) {
            // A non-null accessor means the constructor was registered for reflective invocation.
            // Each such constructor calls reportOptionError, so with a defaulted option this can
            // run several times.
            if (reflectionHostedSupport.getAccessor(constructor) != null) {
                reportOptionError("A string constructor is accessed through reflection. Remove the access, or disable the String inlining " +
                                "optimization through the option '%s'.");
            }
        }
    }

    @Override
    public void beforeUniverseBuilding(BeforeUniverseBuildingAccess access) {
        if (!HybridSingleton.useStringInlining()) {
            return;
        }
        // The String's bytes are part of the String object, so the separate string-bytes category
        // of the heap breakdown is switched off.
        HeapBreakdownProvider.singleton().disableStringBytesReporting();
        FeatureImpl.BeforeUniverseBuildingAccessImpl accessImpl = (FeatureImpl.BeforeUniverseBuildingAccessImpl) access;
        // This must precede any call to getHostedValueField or getHostedStringType, which read
        // this meta access.
        StringInliningSupport.getInstance().setMetaAccess(accessImpl.getMetaAccess());
    }

    private static void reportOptionError(String message) {
        assert HybridSingleton.useStringInlining();
        // hasBeenSet distinguishes an explicit user choice from the default value. Only an
        // explicit choice aborts the build with the option name filled into '%s'. Otherwise it
        // calls HybridSingleton.activate and returns without an error.
        boolean optionSetByUser = EnterpriseCoreOptions.IsolateAndStringOptions.UseStringInlining.hasBeenSet();
        if (optionSetByUser) {
            throw UserError.abort(message, EnterpriseCoreOptions.IsolateAndStringOptions.UseStringInlining.getName());
        } else {
            /* Feature could not be used for other reasons */
            HybridSingleton.activate();
        }
    }
}
