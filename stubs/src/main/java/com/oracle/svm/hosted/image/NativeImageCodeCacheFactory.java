// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.code.CompileQueue;
import java.nio.file.Path;
import org.graalvm.nativeimage.Platform;

public class NativeImageCodeCacheFactory {

    /** The builder's code cache over the queue's compilations. */
    public NativeImageCodeCache newCodeCache(CompileQueue compileQueue, NativeImageHeap heap, Platform targetPlatform, Path tempDir) {
        return new LIRNativeImageCodeCache(compileQueue.getCompilationResults(), heap);
    }
}
