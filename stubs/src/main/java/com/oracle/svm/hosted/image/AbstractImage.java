// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import com.oracle.objectfile.ObjectFile;

public class AbstractImage {
    private final NativeImageHeap heap = new NativeImageHeap();

    public NativeImageHeap getHeap() {
        return heap;
    }
    public enum NativeImageKind {
        EXECUTABLE("main");

        /** The C symbol of the image's main entry point. */
        public final String mainEntryPointName;

        NativeImageKind(String mainEntryPointName) {
            this.mainEntryPointName = mainEntryPointName;
        }
    }

    public ObjectFile getObjectFile() {
        return null;
    }

    protected com.oracle.svm.hosted.image.NativeImageCodeCache codeCache;

    /** The compiled code of the image. */
    public com.oracle.svm.hosted.image.NativeImageCodeCache getCodeCache() {
        return codeCache;
    }
}
