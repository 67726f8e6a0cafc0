// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.options;

import com.oracle.svm.core.option.HostedOptionKey;

/** The options of the web back ends. */
public class WebImageOptions {

    /** The back ends. */
    public enum CompilerBackend {
        JS,
        WASM,
        WASMGC
    }

    public static final HostedOptionKey<CompilerBackend> Backend = new HostedOptionKey<>(CompilerBackend.JS);

    public static CompilerBackend getBackend() {
        return Backend.getValue();
    }

    public static class DebugOptions {
        /** Whether the compiler adds the phases that check its own results. */
        public static final HostedOptionKey<Boolean> VerificationPhases = new HostedOptionKey<>(false);
    }
}
