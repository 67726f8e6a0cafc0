/*
 * Supplies the Web Image build with its enterprise components: the builder calls these factory
 * methods and gets enterprise subclasses instead of the base ones. The code generator, entry
 * function lowerer and node lowerer are chosen by the backend option, which is read on each call.
 * JS gets enterprise classes, while WASM and WASMGC fall back to the base Wasm or JS classes. The
 * host VM, code buffer, heap lowerer, invoke lowering helper and type flow builder are enterprise
 * versions for every backend. The class keeps no state, and each call builds a new object.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.image.ImageHeapLayoutInfo;
import com.oracle.svm.enterprise.hosted.webimage.codegen.EnterpriseWebImageEntryFunctionLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.EnterpriseWebImageJSCodeGen;
import com.oracle.svm.enterprise.hosted.webimage.codegen.EnterpriseWebImageJSNodeLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.EnterpriseJSBootImageHeapLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.EnterpriseInvokeLoweringUtil;
import com.oracle.svm.enterprise.hosted.analysis.flow.EnterpriseMethodTypeFlowBuilder;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;
import com.oracle.svm.hosted.webimage.JSCodeBuffer;
import com.oracle.svm.hosted.webimage.WebImageCodeCache;
import com.oracle.svm.hosted.webimage.WebImageHostedConfiguration;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.WebImageCodeGen;
import com.oracle.svm.hosted.webimage.codegen.WebImageEntryFunctionLowerer;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSNodeLowerer;
import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.WebImageProviders;
import com.oracle.svm.hosted.webimage.codegen.heap.JSBootImageHeapLowerer;
import com.oracle.svm.hosted.webimage.codegen.type.InvokeLoweringUtil;
import com.oracle.svm.hosted.webimage.options.WebImageOptions;
import com.oracle.svm.hosted.webimage.wasm.codegen.WebImageWasmEntryFunctionLowerer;
import com.oracle.svm.hosted.webimage.wasm.codegen.WebImageWasmLMCodeGen;
import com.oracle.svm.hosted.webimage.wasmgc.codegen.WebImageWasmGCCodeGen;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;

import java.util.List;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;

/**
 * Used only at build time; EnterpriseWebImageFeature registers it as the HostedConfiguration image
 * singleton.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class EnterpriseWebImageHostedConfiguration extends WebImageHostedConfiguration {
    @Override
    public SVMHost createHostVM(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions,
                    MissingRegistrationSupport missingRegistrationSupport) {
        return new EnterpriseWebImageHost(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }

    @Override
    public JSCodeBuffer createCodeBuffer(OptionValues options) {
        // Code that needs BinaryConstantData from the buffer can only reach it when the buffer was
        // built here as an EnterpriseJSCodeBuffer.
        return new EnterpriseJSCodeBuffer(options);
    }

    @Override
    public JSBootImageHeapLowerer createBootImageHeapLowerer(WebImageJSProviders providers, JSCodeGenTool jsLTools, ConstantIdentityMapping identityMapping) {
        // The providers, code generation tool and constant identity mapping are passed unchanged
        // to the enterprise heap lowerer.
        return new EnterpriseJSBootImageHeapLowerer(providers, jsLTools, identityMapping);
    }

    @Override
    public WebImageCodeGen createCodeGen(WebImageCodeCache codeCache, ImageHeapLayoutInfo heapLayout, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint,
                    WebImageProviders providers, DebugContext debug, ImageClassLoader imageClassLoader) {
        // The switch expression has no default, so a new backend value stops this method from
        // compiling until it gets a case. The Wasm generators take the heap layout, and only the
        // JS generator takes the image class loader.
        return switch (WebImageOptions.getBackend()) {
            case JS -> new EnterpriseWebImageJSCodeGen(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, this, imageClassLoader);
            case WASM -> new WebImageWasmLMCodeGen(codeCache, heapLayout, hostedEntryPoints, mainEntryPoint, providers, debug, this);
            case WASMGC -> new WebImageWasmGCCodeGen(codeCache, heapLayout, hostedEntryPoints, mainEntryPoint, providers, debug, this);
        };
    }

    @Override
    public WebImageEntryFunctionLowerer getEntryFunctionLowerer() {
        // Only JS gets the enterprise entry lowerer; both Wasm backends share the base Wasm one.
        return switch (WebImageOptions.getBackend()) {
            case JS -> new EnterpriseWebImageEntryFunctionLowerer();
            case WASM, WASMGC -> new WebImageWasmEntryFunctionLowerer();
        };
    }

    @Override
    public WebImageJSNodeLowerer createNodeLowerer(JSCodeGenTool jsCodeGenTool) {
        // Both Wasm backends still receive a JS node lowerer, the base one; only JS gets the
        // enterprise version.
        return switch (WebImageOptions.getBackend()) {
            case JS -> new EnterpriseWebImageJSNodeLowerer(jsCodeGenTool);
            case WASM, WASMGC -> new WebImageJSNodeLowerer(jsCodeGenTool);
        };
    }

    @Override
    public InvokeLoweringUtil getInvokeLoweringUtil() {
        // Unlike the three methods above, this one does not switch on the backend, so every
        // backend gets the enterprise invoke lowering helper.
        return new EnterpriseInvokeLoweringUtil();
    }

    @Override
    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        // Gives the points-to analysis an enterprise type flow builder for each method and graph
        // kind it builds flows for.
        return new EnterpriseMethodTypeFlowBuilder(bb, method, flowsGraph, graphKind);
    }
}
