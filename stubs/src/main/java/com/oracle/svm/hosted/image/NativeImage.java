// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.site.ConstantReference;

public class NativeImage extends AbstractImage {

    /** The object file of the image's sections, for the target's byte order. */
    private final com.oracle.objectfile.ObjectFile objectFile = new com.oracle.objectfile.ObjectFile(com.oracle.objectfile.ObjectFile.Format.ELF,
                    com.oracle.svm.core.config.ConfigurationValues.getTarget().arch.getByteOrder(), false);

    public NativeImage(NativeImageHeap heap, NativeImageCodeCache codeCache) {
        super(heap, codeCache);
    }

    @Override
    public com.oracle.objectfile.ObjectFile getObjectFile() {
        return objectFile;
    }

    public void markCGlobalDataSymbolReferenceRelocation(Object arg0, String arg1) {
    }

    /**
     * Records no relocation in this stub, unlike the builder's method.
     */
    public static void markConstantReference(RelocatableBuffer arg0, int arg1, Object arg2, ConstantReference arg3, Architecture arg4, NativeImageHeap arg5) {
    }
}
