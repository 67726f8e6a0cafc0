// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.wasmgc.codegen;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;

/** The WasmGC back end. */
public class WebImageWasmGCBackend extends SubstrateBackend {
    public WebImageWasmGCBackend(Providers providers) {
        super(providers);
    }
}
