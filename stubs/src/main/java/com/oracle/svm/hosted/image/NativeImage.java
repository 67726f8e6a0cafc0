// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.site.ConstantReference;

public class NativeImage extends AbstractImage {

    public void markCGlobalDataSymbolReferenceRelocation(Object arg0, String arg1) {
    }

    public static void markConstantReference(RelocatableBuffer arg0, int arg1, Object arg2, ConstantReference arg3, Architecture arg4, NativeImageHeap arg5) {
    }
}
