package com.oracle.svm.enterprise.gc.g1;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Replacement that folds heap.getImageHeapNullRegionSize() into an int constant when the heap
 * argument is a graph constant.
 */
final class ImageHeapNullRegionSizeFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ImageHeapNullRegionSizeFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Only a constant heap can be unwrapped here; otherwise returning false keeps the real
        // call.
        if (args.get(0).isConstant()) {
            final Heap2 heap = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(Heap2.class, args.get(0).asJavaConstant());
            assert heap != null;
            // The size is baked in as an int at build time.
            final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(heap.getImageHeapNullRegionSize()), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, node);
            return true;
        }
        return false;
    }
}
