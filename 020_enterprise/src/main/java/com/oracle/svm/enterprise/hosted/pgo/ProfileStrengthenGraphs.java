/*
 * Hooks into graph strengthening to replace a virtual invoke's type and method profiles with ones
 * built from PGO counts of the receiver types seen at that call site. The method holding the
 * invoke and its bci form the lookup position. When counts exist, ProfileUtils turns them into a
 * type profile and then into a method profile consistent with it. The superclass receives both new
 * profiles plus the original type profile.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.SubstrateStrengthenGraphs;
import com.oracle.svm.hosted.analysis.Inflation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.graal.compiler.nodes.Invoke;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

/**
 * Augments virtual invoke profiles with the profiles of the actually invoked method
 * implementations.
 */
public class ProfileStrengthenGraphs extends SubstrateStrengthenGraphs {

    public ProfileStrengthenGraphs(Inflation inflation, Universe universe) {
        super(inflation, Objects.requireNonNull(universe));
    }

    @Override
    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile profile, JavaMethodProfile methodProfile) {

        JavaTypeProfile newTypeProfile = profile;
        JavaMethodProfile newMethodProfile = methodProfile;
        // PGO counts are consulted only when a type profile already exists. Otherwise the null
        // profiles are passed through unchanged.
        if (profile != null) {
            AnalysisMethod invokingMethod = (AnalysisMethod) invoke.stateAfter().getMethod();
            // The position has no caller, so the lookup matches only on the holding method and
            // bci, not on any inlining context.
            BytecodePosition position = new BytecodePosition(null, invokingMethod, invoke.bci());
            Optional<Map<AnalysisType, Long>> vToP = PGOProfilesLookup.singleton().getVirtualInvokeProfile(position);
            if (vToP.isPresent()) {
                // The type profile is rebuilt first because the method profile's probabilities are
                // summed from it.
                newTypeProfile = ProfileUtils.buildTypeProfile(profile, vToP, converter);
                newMethodProfile = ProfileUtils.buildMethodProfile(methodProfile, newTypeProfile);
            }
        }

        // The unmodified incoming profile is handed on alongside the rebuilt ones.
        super.setInvokeProfiles(invoke, newTypeProfile, newMethodProfile, profile);
    }
}
