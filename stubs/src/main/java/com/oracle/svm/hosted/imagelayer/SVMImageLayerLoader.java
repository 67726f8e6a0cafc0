// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;

public class SVMImageLayerLoader {

    protected boolean delegateLoadMethod(PersistedAnalysisMethodData.Loader methodData) {
        return false;
    }
}
