/*
 * Folds a call on a heap into an int constant for that heap's image-heap null region size,
 * provided the heap argument is a constant during graph building. The argument is mapped back to
 * the host Heap2 through the injected SnippetReflectionProvider. The size is read from that Heap2
 * and pushed as an int ConstantNode standing for the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ImageHeapNullRegionSizeFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ImageHeapNullRegionSizeFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // If the first argument is not a constant, false is returned and nothing is pushed onto
        // the builder's stack.
        if (args.get(0).isConstant()) {
            final Heap2 heap = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(Heap2.class, args.get(0).asJavaConstant());
            // This is an assertion-only check. With assertions off, a null heap throws at
            // getImageHeapNullRegionSize() below.
            assert heap != null;
            final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(heap.getImageHeapNullRegionSize()), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, node);
            return true;
        }
        return false;
    }
}
