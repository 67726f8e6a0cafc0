// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

public class HostedImageLayerBuildingSupport {

    protected com.oracle.svm.hosted.snapshot.layer.SharedLayerSnapshotData.Loader snapshot;
    protected java.nio.channels.FileChannel graphsChannel;

    /** The snapshot of the layer this one builds on. */
    public com.oracle.svm.hosted.snapshot.layer.SharedLayerSnapshotData.Loader getSnapshot() {
        // Always null in this stub.
        return snapshot;
    }

    /** The file the graphs of the layer this one builds on are read from. */
    public java.nio.channels.FileChannel getGraphsChannel() {
        return graphsChannel;
    }
}
