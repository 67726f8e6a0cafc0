/*
 * A plugin replacement that turns a call site into a constant. While building the graph, it
 * fetches the PGO counter buffer via PgoInstrumentationSupport.counters() and pushes that
 * CGlobalData as an object constant. Compiled code therefore refers to the buffer directly instead
 * of performing the lookup.
 */
package com.oracle.svm.enterprise.pgocounters;

import com.oracle.svm.core.c.CGlobalData;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.nativeimage.c.type.CLongPointer;

final class CountersReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * A stateless shared instance that plugin code can refer to. Any number of call sites can use
     * it.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CountersReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp invokeReturnStamp, NodeInputList<ValueNode> args) {
        CGlobalData<CLongPointer> instrumentation = PgoInstrumentationSupport.counters();
        ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(instrumentation), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        // Returning true reports that the call was replaced by the pushed value.
        return true;
    }
}
