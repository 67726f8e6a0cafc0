// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;

public class SVMImageLayerWriter {
    public SVMImageLayerWriter(SVMImageLayerSnapshotUtil arg0, boolean arg1, boolean arg2) {
    }


    protected void delegatePersistMethod(AnalysisMethod method, PersistedAnalysisMethodData.Writer builder) {
    }
}
