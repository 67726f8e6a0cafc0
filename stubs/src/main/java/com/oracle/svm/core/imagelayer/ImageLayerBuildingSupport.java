// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.imagelayer;

public class ImageLayerBuildingSupport {

    /** A build that makes no layer is its own first build. */
    public static boolean firstImageBuild() {
        return !buildingImageLayer();
    }

    /**
     * Always false here, even for layered builds.
     */
    public static boolean buildingImageLayer() {
        return false;
    }
}
