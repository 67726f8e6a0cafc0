/*
 * Holds only the options that switch auxiliary image tracing on; all three default to false. The
 * private constructor prevents instances.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.option.RuntimeOptionKey;

import jdk.graal.compiler.options.Option;

/**
 * Tracing of the auxiliary images that an image persists and loads at run time.
 */
public final class AuxiliaryImageTracing {
    /**
     * RuntimeOptionKey values can be set when the image runs instead of being fixed during the
     * build.
     */
    public static class Options {
        @Option(help = "Enables detailed inspection of auxiliary image classes.")
        public static final RuntimeOptionKey<Boolean> TraceAuxiliaryImageClassHistogram = new RuntimeOptionKey<>(false);
        @Option(help = "Enables detailed tracing of auxiliary image operations.")
        public static final RuntimeOptionKey<Boolean> TraceAuxiliaryImageOperations = new RuntimeOptionKey<>(false);
        @Option(help = "Enables detailed inspection of auxiliary image reference trees.")
        public static final RuntimeOptionKey<Boolean> TraceAuxiliaryImageReferenceTree = new RuntimeOptionKey<>(false);
    }

    private AuxiliaryImageTracing() {
    }
}
