// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.results;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class StaticAnalysisResultsBuilder {
    protected final PointsToAnalysis bb;
    protected final Universe converter;

    public StaticAnalysisResultsBuilder(PointsToAnalysis bb, Universe converter) {
        this.bb = bb;
        this.converter = converter;
    }

    /** The older form, without the profile of type-checked values: the entry of the profiles at the bci. */
    protected StaticAnalysisResults.BytecodeEntry createBytecodeEntry(AnalysisMethod method, int bci, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile nullCheckedValueProfile) {
        return new StaticAnalysisResults.BytecodeEntry(bci, typeProfile, methodProfile, nullCheckedValueProfile);
    }

    protected boolean hasRuntimeProfiles() { return false; }
}
