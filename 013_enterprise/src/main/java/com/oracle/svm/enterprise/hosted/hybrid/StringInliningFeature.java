/*
 * Hidden internal feature that enables String inlining only when StringInliningConfig requests it
 * and wires the optimization into the image build. Setup rejects runtime compilation and the LLVM
 * backend. The feature then registers the foreign calls and lowerings, creates
 * StringInliningAccess before analysis, and rejects reflective or Unsafe access to String.value
 * after analysis. Before universe building it turns off String byte reporting in the heap
 * breakdown and hands over the hosted meta access. Every callback rechecks the config, because
 * reportUnsupported can switch the optimization off partway through the build.
 */
package com.oracle.svm.enterprise.hosted.hybrid;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.RuntimeCompilation;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.core.hybrid.StringInliningConfig;
import com.oracle.svm.enterprise.core.hybrid.StringInliningRegistrar;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HeapBreakdownProvider;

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
        return StringInliningConfig.useStringInlining();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The config singleton is installed right after registration so later callbacks can read
        // and change it.
        ImageSingletons.add(StringInliningConfig.class, new StringInliningConfig());
    }

    @Override
    public void duringSetup(Feature.DuringSetupAccess access) {
        // The config is checked again, since it may have changed after the inclusion check.
        if (!StringInliningConfig.useStringInlining()) {
            return;
        }
        if (RuntimeCompilation.isEnabled()) {
            // The '%s' is filled with the option name when UserError.abort formats the message.
            reportUnsupported("The String inlining optimization is not supported when just-in-time compilation is used. Disable the String inlining optimization through the option '%s'.");
        } else if (SubstrateOptions.useLLVMBackend()) {
            reportUnsupported("The String inlining optimization cannot be used with the LLVM backend. Disable the String inlining optimization through the option '%s'.");
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        if (!StringInliningConfig.useStringInlining()) {
            return;
        }
        StringInliningRegistrar.registerForeignCalls(foreignCalls);
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers,
                    Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        if (!StringInliningConfig.useStringInlining()) {
            return;
        }
        // The registrar adds its lowerings to the given map; the instance itself is not kept.
        new StringInliningRegistrar(options, providers, lowerings);
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        if (!StringInliningConfig.useStringInlining()) {
            return;
        }
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        // The access object must exist before afterAnalysis and beforeUniverseBuilding, which
        // reach it through getInstance.
        ImageSingletons.add(StringInliningAccess.class, new StringInliningAccess(accessImpl.getMetaAccess()));
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        if (!StringInliningConfig.useStringInlining()) {
            return;
        }
        // The field's Unsafe-access flag is reliable only after analysis has finished, which is
        // why the check happens here.
        if (StringInliningAccess.getInstance().getAnalysisValueField().isUnsafeAccessed()) {
            reportUnsupported("String.value is accessed through reflection or via sun.misc.Unsafe. Remove the access, or disable the String inlining optimization through the option '%s'.");
        }
    }

    @Override
    public void beforeUniverseBuilding(Feature.BeforeUniverseBuildingAccess access) {
        if (!StringInliningConfig.useStringInlining()) {
            return;
        }

        /* Disable String bytes tracking in the heap-breakdown reporting. */
        HeapBreakdownProvider.singleton().disableStringBytesReporting();

        FeatureImpl.BeforeUniverseBuildingAccessImpl accessImpl = (FeatureImpl.BeforeUniverseBuildingAccessImpl) access;
        // After this, the hosted lookups in StringInliningAccess can run.
        StringInliningAccess.getInstance().setHostedMetaAccess(accessImpl.getMetaAccess());
    }

    /* Aborts if the option was set explicitly, otherwise turns the optimization off. */
    private static void reportUnsupported(String failMessage) {
        // Callers reach this only while the optimization is still enabled.
        assert StringInliningConfig.useStringInlining();
        if (EnterpriseOptions.ExperimentalOptions.UseStringInlining.hasBeenSet()) {
            // An explicit user setting is honoured by aborting the build. Otherwise the
            // optimization is switched off, and later callbacks return early at their config
            // check.
            throw UserError.abort(failMessage, EnterpriseOptions.ExperimentalOptions.UseStringInlining.getName());
        }
        StringInliningConfig.disableStringInlining();
    }
}
