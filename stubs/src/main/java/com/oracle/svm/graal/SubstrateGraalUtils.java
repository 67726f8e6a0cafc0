// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal;

import com.oracle.graal.pointsto.heap.ImageHeapConstant;
import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;

public class SubstrateGraalUtils {

    public static Object hostedToRuntime(ImageHeapConstant arg0, HostedConstantReflectionProvider arg1) {
        return null;
    }
}
