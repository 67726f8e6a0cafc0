/*
 * Plugs the enterprise graph decoder into class initializer simulation. The enterprise host
 * creates this support, and it relies on the base support for everything except the decoder
 * factory.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerClusterMember;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerGraphDecoder;
import com.oracle.svm.hosted.classinitialization.SimulateClassInitializerSupport;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.nodes.StructuredGraph;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
class EnterpriseSimulateClassInitializerSupport extends SimulateClassInitializerSupport {

    EnterpriseSimulateClassInitializerSupport(AnalysisMetaAccess aMetaAccess, SVMHost hostVM) {
        super(aMetaAccess, hostVM);
    }

    /**
     * Each call creates a new decoder sharing this support's simulation policy, so array-copy
     * folding applies to graphs decoded through this factory.
     */
    protected SimulateClassInitializerGraphDecoder createGraphDecoder(SimulateClassInitializerClusterMember clusterMember, BigBang bb, StructuredGraph result) {
        return new EnterpriseSimulateClassInitializerGraphDecoder(bb, simulateClassInitializerPolicy, clusterMember, result);
    }
}
