/*
 * Feature that takes part only while HybridState reports string inlining as on, and sets up the
 * state the inlining code relies on across the build. It adds HybridState after registration and
 * rejects setups using runtime compilation or the LLVM backend. It registers arraycopy foreign
 * calls and lowerings and creates StringValueAccess before analysis. After analysis it rejects
 * unsafe access to String.value, and before the universe is built it gives StringValueAccess the
 * hosted meta access. Each hook rechecks the flag because failUnsupported can turn inlining off
 * partway through the build.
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
import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.enterprise.core.hybrid.HybridArraycopySnippets;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ProgressReporter;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Sets up the String inlining optimization: registers its singletons, foreign calls and lowerings,
 * and disables it or fails where it is not supported.
 */
@AutomaticallyRegisteredFeature
final class b implements InternalFeature {

    @Override
    public boolean isHidden() {
        // Hidden marks this as an internal feature.
        return true;
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return HybridState.useStringInlining();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // HybridState is added here, before setup and analysis, so it exists before any later hook
        // of this feature runs.
        ImageSingletons.add(HybridState.class, new HybridState());
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // This guard, like those in the later hooks, keeps the feature inactive once
        // failUnsupported has disabled inlining.
        if (!HybridState.useStringInlining()) {
            return;
        }
        if (RuntimeCompilation.isEnabled()) {
            // The %s in each message receives the option name, but only when failUnsupported
            // aborts.
            failUnsupported("The String inlining optimization is not supported when just-in-time compilation is used. " +
                            "Disable the String inlining optimization through the option '%s'.");
        } else if (SubstrateOptions.useLLVMBackend()) {
            failUnsupported("The String inlining optimization cannot be used with the LLVM backend. " +
                            "Disable the String inlining optimization through the option '%s'.");
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        HybridArraycopySnippets.registerForeignCalls(foreignCalls);
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        new HybridArraycopySnippets(options, providers, lowerings);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        FeatureImpl.BeforeAnalysisAccessImpl beforeAnalysis = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        // Must run before analysis, since the layout support and OrderStringStorePhase fetch this
        // singleton through getInstance.
        ImageSingletons.add(StringValueAccess.class, new StringValueAccess(beforeAnalysis.getMetaAccess()));
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        // Analysis marks the field as unsafe accessed, and that access cannot be reconciled with
        // storing the value inline.
        if (StringValueAccess.getInstance().getAnalysisValueField().isUnsafeAccessed()) {
            failUnsupported("String.value is accessed through reflection or via sun.misc.Unsafe. " +
                            "Remove the access, or disable the String inlining optimization through the option '%s'.");
        }
    }

    @Override
    public void beforeUniverseBuilding(BeforeUniverseBuildingAccess access) {
        if (!HybridState.useStringInlining()) {
            return;
        }
        // String byte totals are not reported while inlining is on.
        ProgressReporter.singleton().disableStringBytesReporting();
        FeatureImpl.BeforeUniverseBuildingAccessImpl beforeAnalysis = (FeatureImpl.BeforeUniverseBuildingAccessImpl) access;
        // From here on, the hosted lookups in StringValueAccess can resolve.
        StringValueAccess.getInstance().setMetaAccess(beforeAnalysis.getMetaAccess());
    }

    private static void failUnsupported(String reason) {
        assert HybridState.useStringInlining();
        // An explicitly set option makes an unsupported setup a user error, while a default-on
        // option is quietly switched off.
        if (EnterpriseOptions.ExperimentalOptions.UseStringInlining.hasBeenSet()) {
            throw UserError.abort(reason, EnterpriseOptions.ExperimentalOptions.UseStringInlining.getName());
        } else {
            HybridState.disableStringInlining();
        }
    }
}
