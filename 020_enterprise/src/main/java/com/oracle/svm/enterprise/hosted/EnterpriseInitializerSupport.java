/*
 * Class-initializer simulation support whose only change is the graph decoder: each simulation
 * decodes into an ArrayCopyGraphDecoder, so array copies in simulated initializers can fold into
 * image-heap arrays.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerClusterMember;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerGraphDecoder;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport;

import jdk.graal.compiler.nodes.StructuredGraph;

class EnterpriseInitializerSupport extends SimulateClassInitializerSupport {

    EnterpriseInitializerSupport(AnalysisMetaAccess metaAccess, SVMHost hostVM) {
        super(metaAccess, hostVM);
    }

    @Override
    protected SimulateClassInitializerGraphDecoder createGraphDecoder(SimulateClassInitializerClusterMember cluster, BigBang bb, StructuredGraph dest) {
        // The decoder shares this support's simulateClassInitializerPolicy and writes into the
        // given destination graph.
        return new ArrayCopyGraphDecoder(bb, simulateClassInitializerPolicy, cluster, dest);
    }
}
