/*
 * Rewrites the type and method profiles attached to virtual invokes using recorded PGO data, and
 * controls whether instanceof profiles are assigned. The constructor checks once whether
 * instanceof profiles were recorded. setInvokeProfiles looks up recorded receiver-type counts for
 * an invoke and rebuilds both of its profiles from them. It then passes the rebuilt and the
 * original profiles to the superclass.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.SubstrateEnterpriseStrengthenGraphs;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.analysis.Inflation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

/**
 * Specializes the types and method virtual invoke profiles based on PGO instrumentation data.
 *
 * It extends {@code SubstrateEnterpriseStrengthenGraphs} by using the recorded virtual invoke
 * profiles.
 */
public class PGOStrengthenGraphs extends SubstrateEnterpriseStrengthenGraphs {
    /**
     * Set once in the constructor and read by maybeAssignInstanceOfProfiles.
     */
    private final boolean instanceOfProfilesRecorded;

    public PGOStrengthenGraphs(Inflation bb, Universe converter) {
        super(bb, Objects.requireNonNull(converter));
        instanceOfProfilesRecorded = PGOProfilesLookup.singleton().profileCategoryRecorded("instanceOfProfiles");
    }

    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile) {
        JavaTypeProfile updatedTypeProfile = typeProfile;
        JavaMethodProfile updatedMethodProfile = methodProfile;
        // Without an incoming type profile, nothing is looked up and both profiles pass through
        // unchanged.
        if (typeProfile != null) {
            // The position has a null caller, so the lookup is keyed only by the invoke's method
            // and bci, not its inlining context.
            NodeSourcePosition nodeSourcePosition = new NodeSourcePosition(null,
                            invoke.stateAfter().getMethod(), invoke.bci());
            Optional<Map<AnalysisType, Long>> typeOccurrences = PGOProfilesLookup.singleton().getVirtualInvokeProfile(nodeSourcePosition);

            if (typeOccurrences.isPresent()) {
                updatedTypeProfile = ProfileUtils.buildTypeProfile(typeProfile, typeOccurrences, converter);
                // The method profile is rebuilt from the updated type profile, so the two agree.
                updatedMethodProfile = ProfileUtils.buildMethodProfile(methodProfile, updatedTypeProfile);
            }
        }

        super.setInvokeProfiles(invoke, updatedTypeProfile, updatedMethodProfile, typeProfile, methodProfile);
    }

    @Override
    protected void maybeAssignInstanceOfProfiles(InstanceOfNode iof) {
        // When instanceof profiles were recorded, the superclass assignment is skipped entirely.
        if (instanceOfProfilesRecorded) {
            return;
        }
        super.maybeAssignInstanceOfProfiles(iof);
    }
}
