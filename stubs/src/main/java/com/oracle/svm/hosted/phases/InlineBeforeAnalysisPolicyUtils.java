// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.phases;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

public class InlineBeforeAnalysisPolicyUtils {

    public boolean alwaysInlineInvoke(AnalysisMetaAccess metaAccess, AnalysisMethod method) {
        // False for every method here, unlike the builder, which checks the method.
        return false;
    }
}
