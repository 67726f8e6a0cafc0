// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.imagelayer;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.hosted.snapshot.elements.PersistedAnalysisMethodData;

public class SVMImageLayerWriter {

    protected void delegatePersistMethod(AnalysisMethod method, PersistedAnalysisMethodData.Writer builder) {
    }
}
