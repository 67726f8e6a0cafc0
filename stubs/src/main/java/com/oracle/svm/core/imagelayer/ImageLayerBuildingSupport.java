// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.imagelayer;

public class ImageLayerBuildingSupport {

    public static boolean firstImageBuild() {
        return false;
    }

    public static boolean buildingImageLayer() {
        return false;
    }
}
