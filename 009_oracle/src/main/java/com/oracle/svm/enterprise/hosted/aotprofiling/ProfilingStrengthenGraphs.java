/*
 * Graph strengthening step that, when it sets an invoke's profiles, substitutes versions merged
 * with the run-time type counts collected for that invoke's method and bci. The merged or
 * unchanged profiles are always passed on to the superclass.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.SubstrateStrengthenGraphs;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

import jdk.graal.compiler.nodes.Invoke;

/**
 * A {@link SubstrateStrengthenGraphs} that merges the type counts collected at run time into the
 * profiles of invokes.
 */
public class ProfilingStrengthenGraphs extends SubstrateStrengthenGraphs {

    public ProfilingStrengthenGraphs(PointsToAnalysis bb, Universe converter) {
        // The converter is required, because the merge maps analysis types to hosted types.
        super(bb, Objects.requireNonNull(converter));
    }

    @Override
    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile) {
        JavaTypeProfile newTypeProfile = typeProfile;
        JavaMethodProfile newMethodProfile = methodProfile;
        // Merging happens only when a static type profile exists. A null type profile is passed on
        // unchanged, even if counts were collected.
        if (typeProfile != null) {
            // The method comes from the invoke's state-after frame and must be an AnalysisMethod
            // for the lookup.
            final Optional<Map<AnalysisType, Long>> profiledTypes = CollectedProfiles.instance().getTypeCounts((AnalysisMethod) invoke.stateAfter().getMethod(), invoke.bci());
            if (profiledTypes.isPresent()) {
                newTypeProfile = ProfileUtils.mergeTypeProfile(typeProfile, profiledTypes, converter);
                newMethodProfile = ProfileUtils.mergeMethodProfile(methodProfile, newTypeProfile);
            }
        }
        super.setInvokeProfiles(invoke, newTypeProfile, newMethodProfile);
    }
}
