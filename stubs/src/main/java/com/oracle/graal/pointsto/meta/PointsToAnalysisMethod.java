// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

public class PointsToAnalysisMethod {
    public Object getTypeFlow() { return null; }
}
