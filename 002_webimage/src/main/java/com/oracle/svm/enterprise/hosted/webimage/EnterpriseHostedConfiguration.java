/*
 * Hosted configuration that swaps in enterprise implementations wherever the Web Image build asks
 * for a factory: the host VM, the code buffer, the boot image heap lowerer, node and invoke
 * lowering, and the points-to method flow builder. Code generation and entry function lowering
 * choose their class from the backend returned by WebImageOptions.getBackend. Only the JS backend
 * receives enterprise classes there; WASM and WASMGC use the generic Web Image ones. Every factory
 * method builds a new object per call, and the class keeps no state.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.enterprise.hosted.webimage.codegen.BinaryEntryFunctionLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.EnterpriseJSCodeGen;
import com.oracle.svm.enterprise.hosted.webimage.codegen.Long64NodeLowerer;
import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryHeapLowerer2;
import com.oracle.svm.enterprise.hosted.webimage.codegen.type.PrototypeCallLowering;
import com.oracle.svm.enterprise.hosted.webimage.pointsto.PointsToMethodFlowsBuilder;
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
import com.oracle.svm.webimage.object.ConstantIdentityMapping;

import java.util.List;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;

/**
 * Configures phases and lowerers with the enterprise variants.
 *
 * @see b
 */
public class EnterpriseHostedConfiguration extends WebImageHostedConfiguration {
    @Override
    public SVMHost createHostVM(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions,
                    MissingRegistrationSupport missingRegistrationSupport) {
        // The host is a StringFormatWebImageHost, and every constructor argument is passed through
        // unchanged.
        return new StringFormatWebImageHost(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }

    @Override
    public JSCodeBuffer createCodeBuffer(OptionValues options) {
        // Returns an EnterpriseCodeBuffer, whose extra ObjectDataLayout is reachable only by
        // callers that cast to that type.
        return new EnterpriseCodeBuffer(options);
    }

    @Override
    public JSBootImageHeapLowerer createBootImageHeapLowerer(WebImageJSProviders providers, JSCodeGenTool jsLTools, ConstantIdentityMapping identityMapping) {
        // The heap lowerer is BinaryHeapLowerer2 for every backend; it is not chosen by the
        // backend switch used below.
        return new BinaryHeapLowerer2(providers, jsLTools, identityMapping);
    }

    @Override
    public WebImageCodeGen createCodeGen(WebImageCodeCache codeCache, List<HostedMethod> hostedEntryPoints, HostedMethod mainEntryPoint, WebImageProviders providers, DebugContext debug,
                    ImageClassLoader imageClassLoader) {
        // The switch expression has no default, so the compiler requires a case for every backend
        // constant. A new backend must be added here and in getEntryFunctionLowerer.
        return switch (WebImageOptions.getBackend()) {
            case JS -> new EnterpriseJSCodeGen(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, this, imageClassLoader);
            case WASM -> new WebImageWasmLMCodeGen(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, this);
            case WASMGC -> new WebImageWasmGCCodeGen(codeCache, hostedEntryPoints, mainEntryPoint, providers, debug, this);
        };
    }

    @Override
    public WebImageEntryFunctionLowerer getEntryFunctionLowerer() {
        return switch (WebImageOptions.getBackend()) {
            // Only JS uses the enterprise BinaryEntryFunctionLowerer; both Wasm backends share one
            // generic lowerer.
            case JS -> new BinaryEntryFunctionLowerer();
            case WASM, WASMGC -> new WebImageWasmEntryFunctionLowerer();
        };
    }

    @Override
    public WebImageJSNodeLowerer createNodeLowerer(JSCodeGenTool jsCodeGenTool) {
        // Returned whatever the backend; each call binds a new Long64NodeLowerer to the given
        // tool.
        return new Long64NodeLowerer(jsCodeGenTool);
    }

    @Override
    public InvokeLoweringUtil getInvokeLoweringUtil() {
        // Also independent of the backend; every call returns a new PrototypeCallLowering.
        return new PrototypeCallLowering();
    }

    @Override
    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        // Points-to analysis builds each method's type flows through PointsToMethodFlowsBuilder,
        // with the analysis, method, graph and graph kind forwarded as given.
        return new PointsToMethodFlowsBuilder(bb, method, flowsGraph, graphKind);
    }
}
