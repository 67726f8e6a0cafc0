// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.code.HostedPatcher;
import com.oracle.svm.hosted.meta.HostedMethod;
import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.code.site.Reference;
import java.util.List;
import java.util.Map;
import org.graalvm.collections.Pair;

public class LIRNativeImageCodeCache {

    public void purge() {
    }

    protected void processDataPatch(RelocatableBuffer buffer, HostedMethod method, CompilationResult compilation, Reference ref, HostedPatcher patch) {
    }

    public int getCodeAreaSize() {
        return 0;
    }
    public LIRNativeImageCodeCache(Map<HostedMethod,CompilationResult> arg0, NativeImageHeap arg1) { }
    protected List<Pair<HostedMethod,CompilationResult>> computeCompilationOrder(Map<HostedMethod,CompilationResult> compilationResults) { return null; }
}
