// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.cpufeature;

import java.util.EnumSet;

import jdk.vm.ci.amd64.AMD64;

/** The CPU features that stubs may use. */
public final class Stubs {
    private Stubs() {
    }

    /** The AMD64 features that stubs check for when the image runs. */
    public static final class AMD64Features {
        public static final EnumSet<AMD64.CPUFeature> RUNTIME_CHECKED_CPU_FEATURES_AMD64 = EnumSet.of(AMD64.CPUFeature.AVX, AMD64.CPUFeature.AVX2, AMD64.CPUFeature.AVX512F,
                        AMD64.CPUFeature.AVX512BW, AMD64.CPUFeature.AVX512VL, AMD64.CPUFeature.BMI1, AMD64.CPUFeature.BMI2, AMD64.CPUFeature.POPCNT, AMD64.CPUFeature.LZCNT);

        private AMD64Features() {
        }
    }
}
