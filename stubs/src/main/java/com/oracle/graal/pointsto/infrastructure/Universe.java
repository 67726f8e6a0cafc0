// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import com.oracle.graal.pointsto.meta.AnalysisType;

public interface Universe {
    default Object lookup(AnalysisType arg0) { return null; }
}
