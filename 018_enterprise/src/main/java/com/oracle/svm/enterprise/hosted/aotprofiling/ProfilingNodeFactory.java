/*
 * Builds the graph nodes that instrumented code uses to reach PGO data. These are an address node
 * for the counters global, registered through CGlobalDataFeature, and foreign calls to the
 * receiver and monitor-enter profiling helpers. The registration methods that ProfilingFeature
 * calls come from the superclass, which is given the shared PgoInstrumentationSupport.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.nodes.CGlobalDataLoadAddressNode;
import com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import jdk.graal.compiler.core.common.spi.ForeignCallsProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

public final class ProfilingNodeFactory extends com.oracle.graal.enterprise.instrumentation.ProfilingNodeBase {
    public ProfilingNodeFactory(PgoInstrumentationSupport profiler) {
        super(profiler);
    }

    @Override
    public FloatingNode loadCountersAddress(int[] originalPgoProfilingIndices) {
        // The indices argument is not used; every call yields the address of the one counters
        // global, registered as accessed on first use.
        CGlobalData profilingBufferData = PgoInstrumentationSupport.counters();
        CGlobalDataInfo profilingBufferInfo = CGlobalDataFeature.singleton().registerAsAccessedOrGet(profilingBufferData);
        assert profilingBufferInfo != null : "The info should be set for the profiles.";
        return new CGlobalDataLoadAddressNode(profilingBufferInfo);
    }

    @Override
    public ForeignCallNode foreignCallWithIndex(final StructuredGraph graph, final ValueNode instance, final int bci, ForeignCallsProvider foreignCallsProvider) {
        // graph.unique shares one constant node per bci value. The argument order, instance then
        // bci, matches the helper signature profileVirtualCallReceiver(Object, int).
        ConstantNode bciConstant = (ConstantNode)graph.unique(ConstantNode.forInt(bci));
        final ValueNode[] arguments = new ValueNode[]{instance, bciConstant};
        return graph.add(new ForeignCallNode(PgoInstrumentationSupport.virtualCallReceiverDescriptor, arguments));
    }

    @Override
    public ForeignCallNode foreignCall(final StructuredGraph graph, final ValueNode object, ForeignCallsProvider foreignCallsProvider) {
        // The single object argument matches profileMonitorEnter(Object).
        return graph.add(new ForeignCallNode(PgoInstrumentationSupport.monitorEnterDescriptor, new ValueNode[]{object}));
    }
}
