package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Once the image is written, has the registered {@link ArtifactsFeature} write its files and add
 * them to the build's artifacts.
 */
@AutomaticallyRegisteredFeature
@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildArtifactsExporter implements InternalFeature {

    /** Writes files that go with the image and adds them to the build's artifacts. */
    public interface ArtifactsFeature {
        void generate(BuildArtifacts artifacts);
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        if (ImageSingletons.contains(ArtifactsFeature.class)) {
            ImageSingletons.lookup(ArtifactsFeature.class).generate(BuildArtifacts.singleton());
        }
    }
}
