/*
 * Folds a call on a heap into an int constant for that heap's preferred address space alignment,
 * but only when the heap argument is a constant during graph building. The argument is resolved to
 * the host Heap2 through the injected SnippetReflectionProvider. The alignment is read from that
 * Heap2 and pushed as an int ConstantNode for the call's result.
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

final class PreferredAddressSpaceAlignmentFunction implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PreferredAddressSpaceAlignmentFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Only a constant first argument can be resolved. Otherwise the method returns false and
        // leaves the builder's stack untouched.
        if (args.get(0).isConstant()) {
            final Heap2 heap = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(Heap2.class, args.get(0).asJavaConstant());
            // This check runs only with assertions enabled. Without them, a null heap throws at
            // getPreferredAddressSpaceAlignment().
            assert heap != null;
            final ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(heap.getPreferredAddressSpaceAlignment()), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, node);
            return true;
        }
        return false;
    }
}
