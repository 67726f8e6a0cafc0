// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.meta.AnalysisMethod;

/** The values a root method's parameter starts with. */
public class InitialParamTypeFlow extends TypeFlow<Object> {
    protected AnalysisMethod method;
    protected int position;

    public AnalysisMethod method() {
        return method;
    }

    public int position() {
        return position;
    }
}
