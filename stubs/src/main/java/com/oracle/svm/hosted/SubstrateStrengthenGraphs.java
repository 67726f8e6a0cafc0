// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import jdk.graal.compiler.nodes.Invoke;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class SubstrateStrengthenGraphs extends com.oracle.graal.pointsto.results.StrengthenGraphs {
    protected final PointsToAnalysis bb;
    protected final Universe converter;

    public SubstrateStrengthenGraphs(PointsToAnalysis bb, Universe converter) {
        this.bb = bb;
        this.converter = converter;
    }
    protected void setInvokeProfiles(Invoke invoke,  JavaTypeProfile typeProfile,  JavaMethodProfile methodProfile) {}

    /** Sets the new profiles; the profile the analysis computed is passed along for comparison. */
    protected void setInvokeProfiles(Invoke invoke, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile staticTypeProfile) {
        setInvokeProfiles(invoke, typeProfile, methodProfile);
    }

    /** Gives the instanceof the type profile the analysis computed, when it has one; only the analysis can. */
    protected void maybeAssignInstanceOfProfiles(jdk.graal.compiler.nodes.java.InstanceOfNode iof) {
    }
}
