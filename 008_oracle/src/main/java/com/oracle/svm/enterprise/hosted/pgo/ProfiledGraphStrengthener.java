/*
 * Strengthens analysis graphs while folding recorded virtual-invoke counts into each invoke's
 * profiles. An invoke is merged only when it already has a static type profile and the composite
 * profile lookup holds counts for its caller and bytecode index. In that case the type profile is
 * merged with the counts, and the method profile is recomputed from the merged result. In all
 * other cases the profiles pass through unchanged.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.pgo.profiles.CompositeProfilesLookup;
import com.oracle.svm.hosted.SubstrateStrengthenGraphs;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

import jdk.graal.compiler.nodes.Invoke;

public class ProfiledGraphStrengthener extends SubstrateStrengthenGraphs {

    public ProfiledGraphStrengthener(PointsToAnalysis bb, Universe universe) {
        super(bb, Objects.requireNonNull(universe));
    }

    @Override
    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile) {
        var newTypeProfile = typeProfile;
        var newMethodProfile = methodProfile;
        if (typeProfile != null) {
            // The caller comes from the invoke's frame state after the call, and that method plus
            // the invoke's bci key the lookup.
            AnalysisMethod caller = (AnalysisMethod) invoke.stateAfter().getMethod();
            Optional<Map<AnalysisType, Long>> profileOpt = CompositeProfilesLookup.lookupSingleton().getVirtualInvokeProfile(caller, invoke.bci());
            if (profileOpt.isPresent()) {
                newTypeProfile = ProfileMerger.mergeTypeProfile(typeProfile, profileOpt, converter);
                newMethodProfile = ProfileMerger.mergeMethodProfile(methodProfile, newTypeProfile);
            }
        }
        // The original static type profile is passed as well, next to the possibly merged
        // profiles.
        super.setInvokeProfiles(invoke, newTypeProfile, newMethodProfile, typeProfile);
    }
}
