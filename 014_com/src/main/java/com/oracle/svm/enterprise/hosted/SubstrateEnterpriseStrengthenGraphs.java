package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.svm.hosted.SubstrateStrengthenGraphs;
import com.oracle.svm.hosted.analysis.Inflation;

import jdk.graal.compiler.nodes.Invoke;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

/**
 * The strengthening of graphs by the analysis results that the enterprise build uses. Subclasses
 * that update the profiles of an invoke hand over the profiles they started from beside the new
 * ones.
 */
public class SubstrateEnterpriseStrengthenGraphs extends SubstrateStrengthenGraphs {

    public SubstrateEnterpriseStrengthenGraphs(Inflation bb, Universe converter) {
        super(bb, converter);
    }

    /**
     * Sets the updated profiles of the invoke; the type profile it started from is passed along
     * as the one the analysis computed.
     */
    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile originalTypeProfile,
                    JavaMethodProfile originalMethodProfile) {
        // Only the original type profile is forwarded; originalMethodProfile goes no further than
        // this method.
        super.setInvokeProfiles(invoke, typeProfile, methodProfile, originalTypeProfile);
    }
}
