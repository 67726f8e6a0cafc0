// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage;

import java.util.List;

import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageCodeGen;
import com.oracle.svm.hosted.webimage.codegen.WebImageEntryFunctionLowerer;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSCodeGen;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSNodeLowerer;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.WebImageProviders;
import com.oracle.svm.hosted.webimage.codegen.heap.JSBootImageHeapLowerer;
import com.oracle.svm.hosted.webimage.codegen.type.InvokeLoweringUtil;
import com.oracle.svm.hosted.webimage.options.WebImageOptions;
import com.oracle.svm.hosted.webimage.wasm.codegen.WebImageWasmEntryFunctionLowerer;
import com.oracle.svm.hosted.webimage.wasm.codegen.WebImageWasmLMCodeGen;
import com.oracle.svm.hosted.webimage.wasmgc.codegen.WebImageWasmGCCodeGen;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;

/** The components of the web back ends, as the builder makes them for a web image. */
public class WebImageHostedConfiguration extends HostedConfiguration {

    public JSCodeBuffer createCodeBuffer(OptionValues options) {
        return new JSCodeBuffer(options);
    }

    public JSBootImageHeapLowerer createBootImageHeapLowerer(WebImageJSProviders providers, JSCodeGenTool jsLTools, ConstantIdentityMapping identityMapping) {
        return new JSBootImageHeapLowerer(providers, jsLTools, identityMapping);
    }

    public WebImageCodeGen createCodeGen(WebImageCodeCache codeCache, ImageHeapLayoutInfo heapLayout, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint,
                    WebImageProviders providers, DebugContext debug, ImageClassLoader imageClassLoader) {
        return switch (WebImageOptions.getBackend()) {
            case JS -> new WebImageJSCodeGen(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, this, imageClassLoader);
            case WASM -> new WebImageWasmLMCodeGen(codeCache, heapLayout, hostedEntryPoints, mainEntryPoint, providers, debug, this);
            case WASMGC -> new WebImageWasmGCCodeGen(codeCache, heapLayout, hostedEntryPoints, mainEntryPoint, providers, debug, this);
        };
    }

    public WebImageEntryFunctionLowerer getEntryFunctionLowerer() {
        return WebImageOptions.getBackend() == WebImageOptions.CompilerBackend.JS ? new WebImageEntryFunctionLowerer() : new WebImageWasmEntryFunctionLowerer();
    }

    public WebImageJSNodeLowerer createNodeLowerer(JSCodeGenTool jsCodeGenTool) {
        return new WebImageJSNodeLowerer(jsCodeGenTool);
    }

    public InvokeLoweringUtil getInvokeLoweringUtil() {
        return new InvokeLoweringUtil();
    }
}
