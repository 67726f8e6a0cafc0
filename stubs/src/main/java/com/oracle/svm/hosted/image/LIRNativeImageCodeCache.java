// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.code.HostedPatcher;
import com.oracle.svm.hosted.meta.HostedMethod;
import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.code.site.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.graalvm.collections.Pair;

import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.meta.HostedMetaAccess;

import jdk.graal.compiler.debug.DebugContext;
import jdk.vm.ci.code.site.DataPatch;

public class LIRNativeImageCodeCache extends NativeImageCodeCache {
    /** The compilations of the image, by method. */
    protected final Map<HostedMethod, CompilationResult> compilationsMap;
    protected final NativeImageHeap imageHeap;

    /** Orders the compilations as the build's code section layouter does. */
    @Override
    protected List<Pair<HostedMethod, CompilationResult>> layoutCompilations() {
        return doLayoutCompilations(compilationsMap, org.graalvm.nativeimage.ImageSingletons.lookup(CodeSectionLayouter.class), getInvalidCodeAddressHandler(imageHeap.hMetaAccess));
    }

    /** Orders the compilations as the layouter orders their methods. */
    protected List<Pair<HostedMethod, CompilationResult>> doLayoutCompilations(Map<HostedMethod, CompilationResult> compilations, CodeSectionLayouter layouter) {
        List<Pair<HostedMethod, CompilationResult>> ordered = new ArrayList<>();
        for (HostedMethod method : layouter.layout(compilations)) {
            ordered.add(Pair.create(method, compilations.get(method)));
        }
        return ordered;
    }

    /** Orders the compilations as the layouter does, the handler of invalid code addresses first. */
    protected List<Pair<HostedMethod, CompilationResult>> doLayoutCompilations(Map<HostedMethod, CompilationResult> compilations, CodeSectionLayouter layouter, HostedMethod invalidCodeAddressHandler) {
        List<Pair<HostedMethod, CompilationResult>> ordered = doLayoutCompilations(compilations, layouter);
        if (invalidCodeAddressHandler != null && compilations.containsKey(invalidCodeAddressHandler)) {
            ordered.removeIf(pair -> pair.getLeft() == invalidCodeAddressHandler);
            ordered.addFirst(Pair.create(invalidCodeAddressHandler, compilations.get(invalidCodeAddressHandler)));
        }
        return ordered;
    }

    /** The method whose code runs at an invalid code address; the stand-in builder compiles none. */
    protected HostedMethod getInvalidCodeAddressHandler(HostedMetaAccess metaAccess) {
        return null;
    }

    /** Patches the data references of the compilations' code in the buffer. */
    protected void patchMethods(DebugContext debug, RelocatableBuffer buffer, List<Pair<HostedMethod, CompilationResult>> compilations) {
        for (Pair<HostedMethod, CompilationResult> pair : compilations) {
            for (DataPatch dataPatch : pair.getRight().getDataPatches()) {
                processDataPatch(buffer, pair.getLeft(), pair.getRight(), dataPatch.reference, new HostedPatcher());
            }
        }
    }

    /** Writes the code of the compilations into the buffer, each at its method's offset. */
    protected void writeCode(RelocatableBuffer buffer, List<Pair<HostedMethod, CompilationResult>> compilations) {
        for (Pair<HostedMethod, CompilationResult> pair : compilations) {
            CompilationResult compilation = pair.getRight();
            buffer.getByteBuffer().put(pair.getLeft().getCodeAddressOffset(), compilation.getTargetCode(), 0, compilation.getTargetCodeSize());
        }
    }

    public void purge() {
    }

    /**
     * Does nothing in this stub, so patchMethods leaves the code as written, whereas the builder's
     * cache patches each reference.
     */
    protected void processDataPatch(RelocatableBuffer buffer, HostedMethod method, CompilationResult compilation, Reference ref, HostedPatcher patch) {
    }

    /**
     * Always 0 in this stub, whatever layoutMethods laid out, whereas the builder's cache gives
     * the code area's size.
     */
    public int getCodeAreaSize() {
        return 0;
    }
    public LIRNativeImageCodeCache(Map<HostedMethod,CompilationResult> arg0, NativeImageHeap arg1) {
        this.compilationsMap = arg0;
        this.imageHeap = arg1;
    }
}
