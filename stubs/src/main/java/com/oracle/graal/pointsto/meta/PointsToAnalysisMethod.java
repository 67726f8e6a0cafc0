// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

public abstract class PointsToAnalysisMethod extends AnalysisMethod {
    protected com.oracle.graal.pointsto.flow.MethodTypeFlow typeFlow;

    public com.oracle.graal.pointsto.flow.MethodTypeFlow getTypeFlow() {
        return typeFlow;
    }
}
