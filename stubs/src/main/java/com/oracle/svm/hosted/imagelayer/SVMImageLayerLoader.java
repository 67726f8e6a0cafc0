// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

import java.nio.channels.FileChannel;

import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;

public class SVMImageLayerLoader {
    public SVMImageLayerLoader(SVMImageLayerSnapshotUtil arg0, HostedImageLayerBuildingSupport arg1, Object arg2, FileChannel arg3, boolean arg4, boolean arg5) {
    }


    protected boolean delegateLoadMethod(PersistedAnalysisMethodData.Loader methodData) {
        return false;
    }
}
