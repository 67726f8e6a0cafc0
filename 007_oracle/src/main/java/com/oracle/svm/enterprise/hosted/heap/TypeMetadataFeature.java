/*
 * Produces the encoded type metadata during the image build and hands it to a support singleton.
 * The singleton is registered first, and after compilation it receives the byte array from
 * TypeInfoWriter.
 */
package com.oracle.svm.enterprise.hosted.heap;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.metadata.TypeMetadataSupport;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
class TypeMetadataFeature implements Feature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // This must happen before afterCompilation, because that callback reaches the object
        // through TypeMetadataSupport.singleton().
        ImageSingletons.add(TypeMetadataSupport.class, new TypeMetadataSupport());
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // Write type information as a byte array and register as immutable to image heap
        byte[] typeData = TypeInfoWriter.encodeTypes(((FeatureImpl.AfterCompilationAccessImpl)access).getTypes());
        // The same array object is stored here and then registered as immutable, so its bytes must
        // not be changed after this point.
        com.oracle.svm.enterprise.core.metadata.TypeMetadataSupport.singleton().setEncodedTypes(typeData);
        access.registerAsImmutable(typeData);
    }
}
