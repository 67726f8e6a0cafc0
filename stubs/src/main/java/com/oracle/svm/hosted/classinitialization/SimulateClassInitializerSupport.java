// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.classinitialization;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.hosted.SVMHost;

public class SimulateClassInitializerSupport {
    public SimulateClassInitializerSupport(AnalysisMetaAccess arg0, SVMHost arg1) {
    }

}
