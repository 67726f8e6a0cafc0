/*
 * Builds static-analysis results in which bytecode entries carry PGO virtual-invoke profiles where
 * they exist. Each entry is looked up by method and bci. Without a PGO profile the superclass
 * entry is built unchanged. With one, the type profile is rewritten and the method profile derived
 * from it.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.results.StaticAnalysisResults;
import com.oracle.graal.pointsto.results.StaticAnalysisResultsBuilder;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileUtils;

import java.util.Objects;
import java.util.Optional;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class PgoResultsBuilder extends StaticAnalysisResultsBuilder {

    public PgoResultsBuilder(PointsToAnalysis analysis, Universe converter) {
        super(analysis, Objects.requireNonNull(converter));
    }

    @Override
    protected StaticAnalysisResults.BytecodeEntry createBytecodeEntry(AnalysisMethod method, int bci, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile nullSeenProfile,
                    JavaTypeProfile exceptionProfile) {
        Optional maybeVirtualInvokeProfile = PGOProfileUtils.singleton().getVirtualInvokeProfile(method, bci);
        // Without a virtual-invoke profile at this method and bci, every profile goes to the
        // superclass as given.
        if (!maybeVirtualInvokeProfile.isPresent()) {
            return super.createBytecodeEntry(method, bci, typeProfile, methodProfile, nullSeenProfile, exceptionProfile);
        }
        JavaTypeProfile newTypeProfile = ProfileUtils.applyVirtualInvokeProfile(typeProfile, maybeVirtualInvokeProfile, converter);
        // The method profile is adjusted from the new type profile so both describe the same
        // receivers; the null-seen and exception profiles are not touched.
        return super.createBytecodeEntry(method, bci, newTypeProfile, ProfileUtils.adjustMethodProfile(methodProfile, newTypeProfile), nullSeenProfile, exceptionProfile);
    }

    /**
     * Always reports runtime profiles as present for results built here.
     */
    protected boolean hasRuntimeProfiles() {
        return true;
    }
}
