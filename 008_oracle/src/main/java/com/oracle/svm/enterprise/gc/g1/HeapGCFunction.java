/*
 * Folds a call that takes a heap into a constant for that heap's GC, but only when the heap
 * argument is itself a constant during graph building. The injected SnippetReflectionProvider maps
 * that constant back to the host Heap2 object. Its getGC() result is then wrapped again as an
 * object constant and pushed as the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.GC;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class HeapGCFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new HeapGCFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Only the first argument is examined. A non-constant heap cannot be mapped to a host
        // object, so the method returns false and pushes nothing.
        if (args.get(0).isConstant()) {
            final Heap2 heap = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(Heap2.class, args.get(0).asJavaConstant());
            // This is checked only when Java assertions are enabled. Without them, a null heap
            // fails with a NullPointerException at getGC() below.
            assert heap != null;
            final GC gc = heap.getGC();
            final ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(gc), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
        return false;
    }
}
