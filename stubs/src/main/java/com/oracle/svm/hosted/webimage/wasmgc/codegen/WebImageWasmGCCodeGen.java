// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.wasmgc.codegen;

import java.util.List;

import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.WebImageCodeCache;
import com.oracle.svm.hosted.webimage.WebImageHostedConfiguration;
import com.oracle.svm.hosted.webimage.codegen.WebImageCodeGen;
import com.oracle.svm.hosted.webimage.codegen.WebImageProviders;

import jdk.graal.compiler.debug.DebugContext;

/** Writes a Wasm image; writing the module is the back end's. */
public class WebImageWasmGCCodeGen extends WebImageCodeGen {
    protected final ImageHeapLayoutInfo heapLayout;

    public WebImageWasmGCCodeGen(WebImageCodeCache codeCache, ImageHeapLayoutInfo heapLayout, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint, WebImageProviders providers, DebugContext debug,
                    WebImageHostedConfiguration config) {
        super(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, config);
        this.heapLayout = heapLayout;
    }
}
