/*
 * Holds a build-time flag that, together with two options, decides whether string inlining is
 * used. useStringInlining is true only when the UseStringInlining option is set, the economy
 * compiler configuration is off, and no installed singleton has been activated. isActive treats a
 * missing singleton as inactive. The accessors are marked @Fold so they can be evaluated during
 * compilation. activate must run at build time after the singleton is installed, because singleton
 * looks it up without a presence check.
 */
package com.oracle.svm.enterprise.core.hybrid;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.annotate.Marker;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Image singleton whose folded accessors are intrinsified during graph building.
 */
public class HybridSingleton {
    /**
     * Set at build time by {@link #activate}; disables string inlining when true.
     */
    private boolean active;

    @Platforms(Platform.HOSTED_ONLY.class)
    public HybridSingleton() {

    }

    @Fold
    static HybridSingleton singleton() {
        return ImageSingletons.lookup(HybridSingleton.class);
    }

    /**
     * Returns the installed {@link HybridSingleton}, or {@code null} if none was installed.
     */
    @Fold
    static HybridSingleton singletonOrNull() {
        if (ImageSingletons.contains(HybridSingleton.class)) {
            return ImageSingletons.lookup(HybridSingleton.class);
        } else {
            return null;
        }
    }

    @Fold
    static boolean couldUseStringInlining() {
        // Example: with the option on and the economy configuration in use, this returns false
        // regardless of the option.
        return EnterpriseCoreOptions.IsolateAndStringOptions.UseStringInlining.getValue() && !SubstrateOptions.useEconomyCompilerConfig();
    }

    @Marker
    @AlwaysInline("Can be reduced to a constant.")
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static boolean useStringInlining() {
        return couldUseStringInlining() && !isActive();
    }

    @AlwaysInline("Can be reduced to a constant.")
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static boolean isActive() {
        HybridSingleton singleton = singletonOrNull();
        if (singleton != null) {
            return singleton.active;
        }
        return false;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void activate() {
        // Once set, useStringInlining returns false for the rest of the build.
        singleton().active = true;
    }
}
