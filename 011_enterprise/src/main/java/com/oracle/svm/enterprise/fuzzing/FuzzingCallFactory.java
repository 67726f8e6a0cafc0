/*
 * Abstracts how comparison-tracing calls are created at build time. An implementation builds
 * foreign call nodes for string and array comparisons from two operands, two lengths and two
 * offsets, and lists the descriptors those nodes need.
 */
package com.oracle.svm.enterprise.fuzzing;

import com.oracle.svm.core.snippets.SnippetRuntime;

import java.util.List;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;

public interface FuzzingCallFactory {
    ForeignCallNode createStringCompareCall(StructuredGraph graph, ValueNode x, ValueNode y, ValueNode a, ValueNode b, ValueNode offsetX, ValueNode offsetY);

    ForeignCallNode createArrayCompareCall(StructuredGraph graph, ValueNode x, ValueNode y, ValueNode a, ValueNode b, ValueNode offsetX, ValueNode offsetY);

    List<SnippetRuntime.SubstrateForeignCallDescriptor> getForeignCalls();
}
