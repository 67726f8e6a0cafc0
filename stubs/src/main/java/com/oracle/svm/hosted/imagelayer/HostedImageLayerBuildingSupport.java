// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

public class HostedImageLayerBuildingSupport {

    public Object getSnapshot() {
        return null;
    }

    public Object getGraphsChannel() {
        return null;
    }
}
