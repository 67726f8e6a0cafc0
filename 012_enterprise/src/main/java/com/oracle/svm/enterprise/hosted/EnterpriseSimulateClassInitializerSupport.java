/*
 * This class initializer simulation support differs from its superclass only in the decoder it
 * creates. Every simulated cluster member is decoded by ArrayCopyFoldingDecoder, using the
 * inherited simulateClassInitializerPolicy and the member's target graph.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerClusterMember;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerGraphDecoder;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport;

import jdk.graal.compiler.nodes.StructuredGraph;

class EnterpriseSimulateClassInitializerSupport extends SimulateClassInitializerSupport {

    EnterpriseSimulateClassInitializerSupport(AnalysisMetaAccess aMetaAccess, SVMHost svmHost) {
        super(aMetaAccess, svmHost);
    }

    @Override
    protected SimulateClassInitializerGraphDecoder createGraphDecoder(SimulateClassInitializerClusterMember method, BigBang bb, StructuredGraph graph) {
        // The shared policy instance is passed through so that array-size budgeting is checked
        // under the superclass's policy.
        return new ArrayCopyFoldingDecoder(bb, simulateClassInitializerPolicy, method, graph);
    }
}
