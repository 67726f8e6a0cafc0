// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.vm.ci.meta.ConstantReflectionProvider;

/** The constant reflection of the image's compilations: it also knows where objects lie in the image heap. */
public abstract class SharedConstantReflectionProvider implements ConstantReflectionProvider {

    /** The offset of the object from the start of the image heap; known only once the heap is laid out. */
    public int getImageHeapOffset(CompressibleConstant constant) {
        throw new UnsupportedOperationException("image heap offsets exist only once the image heap is laid out");
    }
}
