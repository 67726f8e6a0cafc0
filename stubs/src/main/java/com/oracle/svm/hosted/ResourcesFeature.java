// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** Embeds the registered resources in the image. */
public class ResourcesFeature implements com.oracle.svm.core.feature.InternalFeature {

    /** Whether the feature records which resources it embedded, for the build's reports. */
    protected boolean collectEmbeddedResourcesInfo() {
        return false;
    }

    /** Installs the record of the embedded resources when the build's reports ask for it. */
    @Override
    public void beforeAnalysis(org.graalvm.nativeimage.hosted.Feature.BeforeAnalysisAccess access) {
        if (collectEmbeddedResourcesInfo()) {
            org.graalvm.nativeimage.ImageSingletons.add(EmbeddedResourcesInfo.class, new EmbeddedResourcesInfo());
        }
    }
}
