// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal;

import com.oracle.svm.core.meta.SharedMethod;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.nodes.StructuredGraph;

import jdk.vm.ci.meta.JavaConstant;

import com.oracle.graal.pointsto.heap.ImageHeapConstant;
import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;

public class SubstrateGraalUtils {
    /**
     * Throws here; the builder's method compiles the graph.
     */
    public static CompilationResult compileGraph(SharedMethod method, StructuredGraph graph) {
        throw new UnsupportedOperationException("compilation at run time exists only in a built image");
    }


    /** The constant as compiled code at run time sees it: the hosted object the heap constant stands for. */
    public static JavaConstant hostedToRuntime(ImageHeapConstant arg0, HostedConstantReflectionProvider arg1) {
        return arg0.getHostedObject();
    }
}
