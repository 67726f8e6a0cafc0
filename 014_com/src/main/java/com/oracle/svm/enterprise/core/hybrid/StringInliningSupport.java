/*
 * Holds a build-time switch that can turn string inlining off and answers whether string inlining
 * is in effect. couldUseStringInlining folds the options into a constant: the UseStringInlining
 * option must be set and the economy compiler configuration must not be in use. useStringInlining
 * combines that constant with the disabled flag of the registered instance. A missing instance
 * counts as not disabled. disableStringInlining runs only in the hosted build and needs the
 * instance to be registered, because it looks it up with singleton() rather than
 * singletonOrNull().
 */
package com.oracle.svm.enterprise.core.hybrid;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.core.annotate.ReflectivelyAccessed;
import com.oracle.svm.shared.AlwaysInline;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class StringInliningSupport {
    /**
     * Stays false until disableStringInlining sets it, and no code here resets it to false.
     */
    private boolean disabledStringInlining;

    @Platforms(Platform.HOSTED_ONLY.class)
    public StringInliningSupport() {
    }

    @Fold
    static StringInliningSupport singleton() {
        return ImageSingletons.lookup(StringInliningSupport.class);
    }

    @Fold
    static StringInliningSupport singletonOrNull() {
        // Returns null instead of failing when nothing is registered, which is why
        // isStringInliningDisabled can run without an installed instance.
        return ImageSingletons.contains(StringInliningSupport.class) ? ImageSingletons.lookup(StringInliningSupport.class) : null;
    }

    /**
     * Returns {@code true} if String Inlining could be used. String inlining may still be disabled
     * manually, see {@link #disableStringInlining()}.
     */
    @Fold
    static boolean couldUseStringInlining() {
        return SubstrateEnterpriseOptions.ConcealedOptions.UseStringInlining.getValue() &&
                        !SubstrateOptions.useEconomyCompilerConfig();
    }

    /**
     * Returns {@code true} if String Inlining is enabled in the current image.
     */
    @ReflectivelyAccessed //
    @AlwaysInline("Can be reduced to a constant.")
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static boolean useStringInlining() {
        // The && short-circuits, so the disabled flag is read only when the options allow
        // inlining.
        return couldUseStringInlining() && !isStringInliningDisabled();
    }

    @AlwaysInline("Can be reduced to a constant.")
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static boolean isStringInliningDisabled() {
        StringInliningSupport sis = singletonOrNull();
        if (sis != null) {
            return sis.disabledStringInlining;
        }
        /* No singleton registered, so it was never disabled */
        return false;
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void disableStringInlining() {
        StringInliningSupport sis = singleton();
        // Fails in lookup if no instance was registered, unlike the null-tolerant read path.
        sis.disabledStringInlining = true;
    }
}
