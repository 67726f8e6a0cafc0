/*
 * Strengthens analysed graphs like its superclass, but first merges PGO virtual-invoke profiles
 * into an invoke's profiles. The profile is looked up by the method and bci of the invoke's frame
 * state after the call. When found, the type profile is rewritten from it and the method profile
 * is then re-derived from the new type profile.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileUtils;
import com.oracle.svm.hosted.SubstrateStrengthenGraphs;

import java.util.Objects;
import java.util.Optional;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

import jdk.graal.compiler.nodes.Invoke;

public class PgoGraphStrengthener extends SubstrateStrengthenGraphs {

    public PgoGraphStrengthener(PointsToAnalysis bb, Universe converter) {
        super(bb, Objects.requireNonNull(converter));
    }

    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile) {
        JavaMethodProfile newMethodProfile = methodProfile;
        JavaTypeProfile newTypeProfile = typeProfile;
        // Only invokes that already have a type profile get the PGO merge; without one, both
        // profiles pass through as given.
        if (newTypeProfile != null) {
            Optional maybeVirtualInvokeProfile = PGOProfileUtils.singleton().getVirtualInvokeProfile((AnalysisMethod) invoke.stateAfter().getMethod(), invoke.bci());
            if (maybeVirtualInvokeProfile.isPresent()) {
                newTypeProfile = ProfileUtils.applyVirtualInvokeProfile(newTypeProfile, maybeVirtualInvokeProfile, converter);
                newMethodProfile = ProfileUtils.adjustMethodProfile(newMethodProfile, newTypeProfile);
            }
        }
        // The unmodified type profile is passed as the last argument next to the possibly
        // rewritten pair.
        super.setInvokeProfiles(invoke, newTypeProfile, newMethodProfile, typeProfile);
    }
}
