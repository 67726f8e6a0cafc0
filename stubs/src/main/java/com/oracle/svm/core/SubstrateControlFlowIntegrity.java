// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.ImageSingletons;

/** How the image enforces control flow integrity; a platform's feature installs the singleton. */
public class SubstrateControlFlowIntegrity {

    public enum CFIOptions {
        NONE,
        HW,
        SW,
        SW_NONATIVE
    }

    public static SubstrateControlFlowIntegrity singleton() {
        return ImageSingletons.lookup(SubstrateControlFlowIntegrity.class);
    }

    public static boolean enabled() {
        return ImageSingletons.contains(SubstrateControlFlowIntegrity.class) && singleton().getCFIMode() != CFIOptions.NONE;
    }

    public static boolean useSoftwareCFI() {
        if (!ImageSingletons.contains(SubstrateControlFlowIntegrity.class)) {
            return false;
        }
        CFIOptions mode = singleton().getCFIMode();
        return mode == CFIOptions.SW || mode == CFIOptions.SW_NONATIVE;
    }

    /** No enforcement unless a platform's subclass reads the setting. */
    public CFIOptions getCFIMode() {
        return CFIOptions.NONE;
    }

    public static class Options {
        /** Which control flow integrity the image enforces. */
        public static final com.oracle.svm.core.option.HostedOptionKey<CFIOptions> CFI = new com.oracle.svm.core.option.HostedOptionKey<>(CFIOptions.NONE);
}
}
