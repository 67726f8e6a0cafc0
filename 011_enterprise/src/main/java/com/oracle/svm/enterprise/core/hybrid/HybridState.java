/*
 * Decides whether string inlining is used, with values meant to fold into constants.
 * couldUseStringInlining needs the UseStringInlining option and rules out the economy compiler
 * configuration. useStringInlining also needs the registered singleton's flag to be unset; only
 * the hosted disableStringInlining sets that flag.
 */
package com.oracle.svm.enterprise.core.hybrid;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class HybridState {

    /**
     * Defaults to false, and only disableStringInlining sets it, on the build host.
     */
    private boolean stringInliningDisabled;

    @Platforms(Platform.HOSTED_ONLY.class)
    public HybridState() {

    }

    @Fold
    static HybridState singleton() {
        return ImageSingletons.lookup(HybridState.class);
    }

    @Fold
    static HybridState singletonOrNull() {
        // Returns null when no HybridState is registered, so isStringInliningDisabled treats a
        // missing singleton as not disabled.
        return ImageSingletons.contains(HybridState.class) ? ImageSingletons.lookup(HybridState.class) : null;
    }

    @Fold
    static boolean couldUseStringInlining() {
        return EnterpriseCoreOptions.IsolateAndStringOptions.UseStringInlining.getValue() && !SubstrateOptions.useEconomyCompilerConfig();
    }

    /**
     * Folds into a constant.
     */
    @ExternallyManagedField
    @AlwaysInline("Can be reduced to a constant.")
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static boolean useStringInlining() {
        return couldUseStringInlining() && !isStringInliningDisabled();
    }

    /**
     * Folds into a constant.
     */
    @AlwaysInline("Can be reduced to a constant.")
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static boolean isStringInliningDisabled() {
        HybridState singleton = singletonOrNull();
        if (singleton != null) {
            return singleton.stringInliningDisabled;
        }
        return false;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void disableStringInlining() {
        // This uses singleton(), so a HybridState must already be registered in ImageSingletons.
        HybridState.singleton().stringInliningDisabled = true;
    }

}
