// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.classinitialization;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.hosted.SVMHost;

public class SimulateClassInitializerSupport {
    protected final AnalysisMetaAccess metaAccess;
    protected final SVMHost hostVM;
    protected final SimulateClassInitializerPolicy simulateClassInitializerPolicy = new SimulateClassInitializerPolicy();

    public SimulateClassInitializerSupport(AnalysisMetaAccess arg0, SVMHost arg1) {
        this.metaAccess = arg0;
        this.hostVM = arg1;
    }

    /** The decoder that simulates a class initializer of the cluster into the graph. */
    protected SimulateClassInitializerGraphDecoder createGraphDecoder(SimulateClassInitializerClusterMember cluster, com.oracle.graal.pointsto.BigBang bb, jdk.graal.compiler.nodes.StructuredGraph dest) {
        return new SimulateClassInitializerGraphDecoder(bb, simulateClassInitializerPolicy, cluster, dest);
    }

}
