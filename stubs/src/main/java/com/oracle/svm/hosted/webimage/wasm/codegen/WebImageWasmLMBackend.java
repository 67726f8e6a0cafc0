// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.wasm.codegen;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;

/** The Wasm with linear memory back end. */
public class WebImageWasmLMBackend extends SubstrateBackend {
    public WebImageWasmLMBackend(Providers providers) {
        super(providers);
    }
}
