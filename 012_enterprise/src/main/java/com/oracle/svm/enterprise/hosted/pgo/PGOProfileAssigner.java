/*
 * Assigns invoke and instanceof profiles during hosted compilation, folding recorded PGO counts
 * into the type profiles built by static analysis. For a virtual call with a type profile,
 * recorded receiver counts are merged in and the method profile is rebuilt from the merged types,
 * and instanceof assignment is skipped when the profiles recorded that category.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.HostedProfileAssigner;
import com.oracle.svm.hosted.analysis.Inflation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class PGOProfileAssigner extends HostedProfileAssigner {

    private final boolean instanceOfProfilesRecorded;

    public PGOProfileAssigner(Inflation bb, Universe universe) {
        super(bb, Objects.requireNonNull(universe));
        instanceOfProfilesRecorded = PGOProfilesLookup.singleton().profileCategoryRecorded("instanceOfProfiles");
    }

    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile) {
        JavaTypeProfile newTypeProfile = typeProfile;
        JavaMethodProfile newMethodProfile = methodProfile;
        if (typeProfile != null) {
            // The lookup key has no caller position, so it matches only on the invoke's own method
            // and bytecode index taken from its frame state.
            NodeSourcePosition position = new NodeSourcePosition(null, invoke.stateAfter().getMethod(), invoke.bci());
            Optional<Map<AnalysisType, Long>> newProfile = PGOProfilesLookup.singleton().getVirtualInvokeProfile(position);
            if (newProfile.isPresent()) {
                newTypeProfile = ProfileUtil.mergeTypeProfiles(typeProfile, newProfile, converter, true);
                // Each method's probability becomes the sum of the merged types that resolve to
                // it.
                newMethodProfile = ProfileUtil.adjustMethodProfile(methodProfile, newTypeProfile);
            }
        }
        // The unmerged type profile is passed alongside the adjusted pair.
        super.setInvokeProfiles(invoke, newTypeProfile, newMethodProfile, typeProfile);
    }

    @Override
    protected void maybeAssignInstanceOfProfiles(InstanceOfNode node) {
        if (instanceOfProfilesRecorded) {
            return;
        }
        super.maybeAssignInstanceOfProfiles(node);
    }

}
