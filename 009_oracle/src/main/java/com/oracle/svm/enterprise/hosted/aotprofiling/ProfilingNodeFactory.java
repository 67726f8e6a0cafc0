/*
 * Builds the graph nodes that instrumented code uses: the address of the profiling counters block,
 * and foreign calls to the virtual-call-receiver and monitor-enter profiling descriptors.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.enterprise.instrumentation.InstrumentationNodeFactory;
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

/**
 * Creates the nodes through which instrumented code reaches the profiling counters and the
 * profiling foreign calls.
 */
public final class ProfilingNodeFactory extends InstrumentationNodeFactory {
  public ProfilingNodeFactory(PgoInstrumentationSupport support) {
    super(support);
  }

  @Override
  public FloatingNode createCounterAddress(int[] ids) {
    final CGlobalData data = PgoInstrumentationSupport.counters();
    // Registers the counters as accessed, or gets the info already registered, so repeated calls
    // share one entry.
    final CGlobalDataInfo info = CGlobalDataFeature.singleton().registerAsAccessedOrGet(data);
    assert info != null : "The info should be set for the profiles.";
    return new CGlobalDataLoadAddressNode(info);
  }

  @Override
  public ForeignCallNode createIndexedForeignCall(
      StructuredGraph graph, ValueNode argument, int constant, ForeignCallsProvider foreignCalls) {
    // graph.unique lets equal int constants share a single node.
    ConstantNode offsetNode = ConstantNode.forInt(constant);
    ValueNode successPaths = graph.unique(offsetNode);
    // The call receives the profiled value and the constant. For example, with constant 7 the
    // arguments are (argument, 7).
    ValueNode[] arguments = new ValueNode[] {argument, successPaths};
    final ForeignCallNode call =
        graph.add(new ForeignCallNode(PgoInstrumentationSupport.virtualCallReceiverDescriptor, arguments));
    return call;
  }

  @Override
  public ForeignCallNode createForeignCall(
      StructuredGraph graph, ValueNode argument, ForeignCallsProvider foreignCalls) {
    // Monitor-enter profiling passes only the profiled value.
    ValueNode[] parameters = new ValueNode[] {argument};
    final ForeignCallNode call =
        graph.add(new ForeignCallNode(PgoInstrumentationSupport.monitorEnterDescriptor, parameters));
    return call;
  }
}
