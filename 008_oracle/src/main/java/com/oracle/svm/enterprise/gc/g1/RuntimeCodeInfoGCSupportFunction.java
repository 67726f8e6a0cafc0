/*
 * Folds a call on a heap into an object constant for that heap's RuntimeCodeInfoGCSupport,
 * provided the heap argument is a constant during graph building. The injected
 * SnippetReflectionProvider is used twice: first to map the argument constant back to the host
 * Heap2, then to wrap the support object it returns as a new constant. That constant is pushed as
 * the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.RuntimeCodeInfoGCSupport;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class RuntimeCodeInfoGCSupportFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new RuntimeCodeInfoGCSupportFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The first argument is the heap. If it is not a constant it cannot be mapped to a host
        // object, so false is returned and nothing is pushed.
        if (args.get(0).isConstant()) {
            final Heap2 heap = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(Heap2.class, args.get(0).asJavaConstant());
            // This is an assertion-only guard. With assertions off, a null heap fails at
            // getRuntimeCodeInfoGCSupport() below.
            assert heap != null;
            final RuntimeCodeInfoGCSupport runtimeCodeInfoGCSupport = heap.getRuntimeCodeInfoGCSupport();
            final ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(runtimeCodeInfoGCSupport), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
        return false;
    }
}
