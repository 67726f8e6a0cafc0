// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.results;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class StaticAnalysisResultsBuilder {
    public StaticAnalysisResultsBuilder(PointsToAnalysis arg0, Universe arg1) { }
    protected StaticAnalysisResults.BytecodeEntry createBytecodeEntry(AnalysisMethod method,  int bci,  JavaTypeProfile typeProfile,  JavaMethodProfile methodProfile,  JavaTypeProfile nullCheckedValueProfile,  JavaTypeProfile typeCheckedProfile) { return null; }
    protected boolean hasRuntimeProfiles() { return false; }
    public JavaTypeProfile converter;
}
