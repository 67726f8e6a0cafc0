// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow.context.object;

import com.oracle.graal.pointsto.meta.AnalysisType;

/** An abstract object of the analysis: the objects of one type (and allocation site). */
public class AnalysisObject {
    protected AnalysisType type;

    public AnalysisType type() {
        return type;
    }
}
