/*
 * Enables and guards the String inlining optimization during an image build. It registers the
 * HybridState singleton, rejects runtime compilation and the LLVM backend at setup, and registers
 * the optimization's foreign calls and lowerings. It also creates the StringValueAccess singleton
 * before analysis and checks after analysis that String.value and String constructors are not
 * reached through unsafe or reflective access. Finally it hands StringValueAccess the hosted meta
 * access. A failed check goes through abortWithMessage, which either stops the build or switches
 * the optimization off, so every later hook re-checks HybridState.useStringInlining and returns
 * early once it is off.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.RuntimeCompilation;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.enterprise.core.hybrid.StringInliningLowerings;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.reflect.ReflectionHostedSupport;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
final class StringInliningFeature implements InternalFeature {

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return HybridState.useStringInlining();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(HybridState.class, new HybridState());
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        // Either incompatibility is reported with the option name substituted for '%s' by
        // abortWithMessage.
        if (RuntimeCompilation.isEnabled()) {
            abortWithMessage("The String inlining optimization is not supported when just-in-time compilation is used. Disable the String inlining optimization through the option '%s'.");
        } else if (SubstrateOptions.useLLVMBackend()) {
            abortWithMessage("The String inlining optimization cannot be used with the LLVM backend. Disable the String inlining optimization through the option '%s'.");
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        StringInliningLowerings.registerForeignCalls(foreignCalls);
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        new StringInliningLowerings(options, providers, lowerings);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        // This singleton is built from the analysis meta access and resolves String and
        // String.value for the checks after analysis and for graph phases that query it. Its
        // hosted lookups work only after beforeUniverseBuilding supplies the hosted meta access.
        ImageSingletons.add(StringValueAccess.class, new StringValueAccess(impl.getMetaAccess()));
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        AnalysisField valueField = StringValueAccess.getInstance().getAnalysisValueField();
        // Done after analysis so the unsafe-access flag on String.value reflects everything the
        // analysis reached.
        if (valueField.isUnsafeAccessed()) {
            abortWithMessage("String.value is accessed through reflection or via sun.misc.Unsafe. Remove the access, or disable the String inlining optimization through the option '%s'.");
        }

        ReflectionHostedSupport reflectionSupport = (ReflectionHostedSupport) ImageSingletons.lookup(ReflectionHostedSupport.class);
        for (AnalysisMethod stringConstructor : StringValueAccess.getInstance().getStringConstructors()) {
            // A non-null accessor means reflective access was registered for that String
            // constructor, which sends the build down the abort-or-disable path.
            if (reflectionSupport.getAccessor(stringConstructor) != null) {
                abortWithMessage("A string constructor is accessed through reflection. Remove the access, or disable the String inlining optimization through the option '%s'.");
            }
        }
    }

    @Override
    public void beforeUniverseBuilding(Feature.BeforeUniverseBuildingAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        // While the optimization is on, the heap breakdown stops reporting String bytes
        // separately.
        HeapBreakdownProvider.singleton().disableStringBytesReporting();

        FeatureImpl.BeforeUniverseBuildingAccessImpl impl = (FeatureImpl.BeforeUniverseBuildingAccessImpl) access;
        // This must happen before any hosted lookup through StringValueAccess, because
        // getHostedValueField and getHostedStringType read this meta access lazily on first use.
        StringValueAccess.getInstance().setHostedMetaAccess(impl.getMetaAccess());
    }

    /**
     * Aborts the build if the user explicitly set the String inlining option, otherwise silently
     * disables String inlining.
     */
    private static void abortWithMessage(String message) {
        assert HybridState.useStringInlining();
        // An explicit user setting is honored by failing the build with the option's name. When
        // the option was left at its default, the optimization is turned off quietly and the build
        // continues without it.
        if (EnterpriseOptions.Options.UseStringInlining.hasBeenSet()) {
            throw UserError.abort(message, EnterpriseOptions.Options.UseStringInlining.getName());
        } else {
            HybridState.disableStringInlining();
        }
    }
}
