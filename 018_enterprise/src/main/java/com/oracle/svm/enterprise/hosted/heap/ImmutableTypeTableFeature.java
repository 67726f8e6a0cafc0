/*
 * After compilation, encodes the compiled image's types into a byte table, gives it to the heap
 * dump container and registers the same array as immutable in the image heap.
 */
package com.oracle.svm.enterprise.hosted.heap;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.HeapDumpContainer;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
class ImmutableTypeTableFeature implements Feature {

    @Override
    @Platforms(Platform.HOSTED_ONLY.class)
    public void afterCompilation(Feature.AfterCompilationAccess access) {
        // The cast relies on the access object being the hosted implementation, which exposes the
        // type list that the encoder reads.
        byte[] typeTableData = TypeTableEncoder.encode(((FeatureImpl.AfterCompilationAccessImpl) access).getTypes());
        HeapDumpContainer.getInstance().setHeapBytes(typeTableData);
        access.registerAsImmutable(typeTableData);
    }
}
