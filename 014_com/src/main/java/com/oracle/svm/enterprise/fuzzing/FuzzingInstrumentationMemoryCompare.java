/*
 * Declares the hosted operations that build foreign-call nodes tracing String and array equality
 * checks, plus the call descriptors those nodes need. FuzzingInstrumentationData keeps one
 * instance and hands it out through getMemoryCompare.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.snippets.SnippetRuntime;

import java.util.List;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

public interface FuzzingInstrumentationMemoryCompare {
    ForeignCallNode traceStringEqualsForeignCall(StructuredGraph graph, ValueNode arg1Base, ValueNode arg1CoderValue, ValueNode arg1MemoryValue, ValueNode arg2Base, ValueNode arg2CoderValue,
                    ValueNode arg2MemoryValue);

    ForeignCallNode traceArrayEqualsForeignCall(StructuredGraph graph, ValueNode arg1Base, ValueNode arg1Offset, ValueNode arg1Stride, ValueNode arg2Base, ValueNode arg2Offset, ValueNode arg2Stride);

    /**
     * Returns the descriptors used by the nodes built above.
     */
    List<SnippetRuntime.SubstrateForeignCallDescriptor> foreignCallDescriptors();
}
