// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** Embeds the registered resources in the image. */
public class ResourcesFeature implements com.oracle.svm.core.feature.InternalFeature {

    /** Whether the feature records which resources it embedded, for the build's reports. */
    protected boolean collectEmbeddedResourcesInfo() {
        return false;
    }
}
