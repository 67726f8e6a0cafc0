// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

public class PointsToAnalysisMethod extends AnalysisMethod {
    public PointsToAnalysisMethod(AnalysisUniverse universe, jdk.vm.ci.meta.ResolvedJavaMethod wrapped, int id) {
        super(universe, wrapped, id);
    }
}
