/*
 * Builds static analysis results in which each bytecode entry with run-time type counts gets a
 * merged type profile. The method profile is then recomputed from that merged type profile.
 * Entries without counts fall back to the default construction.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.results.StaticAnalysisResults;
import com.oracle.graal.pointsto.results.StaticAnalysisResultsBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

/**
 * A {@link StaticAnalysisResultsBuilder} whose bytecode entries take into account the type counts
 * collected in an instrumented run.
 */
public class ProfilingResultsBuilder extends StaticAnalysisResultsBuilder {

    public ProfilingResultsBuilder(PointsToAnalysis bb, Universe converter) {
        // A null converter fails here, at construction, because the merge step needs it to map
        // analysis types to hosted types.
        super(bb, Objects.requireNonNull(converter));
    }

    @Override
    protected StaticAnalysisResults.BytecodeEntry createBytecodeEntry(AnalysisMethod method, int bci, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile numberTypeProfile) {
        // Counts are looked up by method and bci, the same key ProfilingStrengthenGraphs uses for
        // invokes.
        Optional<Map<AnalysisType, Long>> profiledTypes = CollectedProfiles.instance().getTypeCounts(method, bci);
        if (!profiledTypes.isPresent()) {
            return super.createBytecodeEntry(method, bci, typeProfile, methodProfile, numberTypeProfile);
        } else {
            // The method profile is merged only after the type profile, because its probabilities
            // are derived from the merged type probabilities.
            typeProfile = ProfileUtils.mergeTypeProfile(typeProfile, profiledTypes, converter);
            methodProfile = ProfileUtils.mergeMethodProfile(methodProfile, typeProfile);
            return new StaticAnalysisResults.BytecodeEntry(bci, typeProfile, methodProfile, numberTypeProfile);
        }
    }

    @Override
    protected boolean hasRuntimeProfiles() {
        return true;
    }
}
