// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import com.oracle.graal.pointsto.meta.AnalysisType;

public class WrappedSignature {
    public long[] toParameterTypes(Object arg0) { return null; }
    public Object getReturnType(AnalysisType arg0) { return null; }
}
