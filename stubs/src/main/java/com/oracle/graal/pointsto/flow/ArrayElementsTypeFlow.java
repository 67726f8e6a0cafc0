// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import com.oracle.graal.pointsto.flow.context.object.AnalysisObject;

/** The elements of one array object. */
public class ArrayElementsTypeFlow extends TypeFlow<Object> {
    /**
     * Never set in this stub, so object() gives null, unlike the real flow, which holds its array
     * object.
     */
    protected AnalysisObject object;

    public AnalysisObject object() {
        return object;
    }
}
