// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.Suites;

public class NativeImageGenerator {

    /** The folder the build writes its outputs to. */
    public static java.nio.file.Path getOutputDirectory() {
        return java.nio.file.Path.of(com.oracle.svm.core.SubstrateOptions.Path.getValue()).toAbsolutePath();
    }

    /** The folder the build writes its files to: {@code -H:Path}, else the working directory. */
    public static java.nio.file.Path generatedFiles(jdk.graal.compiler.options.OptionValues options) {
        return java.nio.file.Path.of(com.oracle.svm.core.SubstrateOptions.Path.getValue(options)).toAbsolutePath();
    }

    /** Whether the platform is one of those the annotation names; no annotation means every platform. */
    public static boolean includedIn(org.graalvm.nativeimage.Platform platform, org.graalvm.nativeimage.Platforms platformsAnnotation) {
        if (platformsAnnotation == null) {
            return true;
        }
        for (Class<? extends org.graalvm.nativeimage.Platform> platformClass : platformsAnnotation.value()) {
            if (platformClass.isInstance(platform)) {
                return true;
            }
        }
        return false;
    }

    public static Suites createSuites(FeatureHandler arg0, RuntimeConfiguration arg1, boolean arg2, OptionValues arg3) {
        // Gives null in this stub, not the compiler suites the builder makes.
        return null;
    }
}
