/*
 * Holds the memory masking option and decides whether masking applies, rejecting an enabled option
 * on configurations that cannot support it.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.RuntimeCompilation;
import com.oracle.svm.core.option.RuntimeOptionKey;

import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.nativeimage.Platform;

public class MemoryMaskingSupport {
    public static class Options {
        public static final RuntimeOptionKey<Boolean> MemoryMaskingAndFencing = new RuntimeOptionKey<>(false, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);
    }

    public static boolean isMemoryMaskingEnabled() {
        // When the option is enabled on a non-AMD64 platform or without SpawnIsolates,
        // IllegalArgumentException is thrown instead of returning false.
        if (Options.MemoryMaskingAndFencing.getValue()) {
            if (!Platform.includedIn(Platform.AMD64.class)) {
                throw new IllegalArgumentException("Option " + Options.MemoryMaskingAndFencing + " is only available on AMD64");
            }
            if (!SubstrateOptions.SpawnIsolates.getValue()) {
                throw new IllegalArgumentException("Option " + Options.MemoryMaskingAndFencing + " is only available when Isolates are enabled.");
            }
            // A valid setting still yields true only in image runtime code with runtime
            // compilation enabled; build-time code gets false.
            return ImageInfo.inImageRuntimeCode() && RuntimeCompilation.isEnabled();
        } else {
            return false;
        }
    }
}
