// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.svm.hosted.code.CompileQueue;
import java.nio.file.Path;
import org.graalvm.nativeimage.Platform;

public class NativeImageCodeCacheFactory {

    public NativeImageCodeCache newCodeCache(CompileQueue compileQueue, NativeImageHeap heap, Platform targetPlatform, Path tempDir) {
        return null;
    }
}
