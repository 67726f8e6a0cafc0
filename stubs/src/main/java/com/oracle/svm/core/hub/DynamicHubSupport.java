// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

public class DynamicHubSupport {
    /** The largest type id the builder handed out. */
    private final int maxTypeId;

    public DynamicHubSupport(int maxTypeId) {
        this.maxTypeId = maxTypeId;
    }

    public int getMaxTypeId() {
        return maxTypeId;
    }

    /** The support of the layer being built. */
    public static DynamicHubSupport currentLayer() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(DynamicHubSupport.class);
    }

    /** The encoded reference maps of all hubs; they exist only in a built image. */
    public static com.oracle.svm.core.c.NonmovableArray<Byte> getReferenceMapEncoding() {
        throw new UnsupportedOperationException("reference maps exist only in a built image");
    }
}
