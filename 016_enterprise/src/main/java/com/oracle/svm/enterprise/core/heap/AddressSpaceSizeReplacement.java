/*
 * Deferred half of the address-space-size folding. When a replacement node is processed, a
 * receiver that has become constant is converted to its hosted object, getAddressSpaceSize runs,
 * and the result is pushed as a constant. Otherwise it reports no replacement.
 */
package com.oracle.svm.enterprise.core.heap;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.word.UnsignedWord;

final class AddressSpaceSizeReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * A single shared instance; it holds no state, and the plugin hands it to every deferred
     * replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new AddressSpaceSizeReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider gpip, Stamp returnStamp, NodeInputList<ValueNode> pushedArguments) {

        if (pushedArguments.get(0).isConstant()) {
            LimitedReferenceAccess heap = (LimitedReferenceAccess) gpip.getInjectedArgument(SnippetReflectionProvider.class).asObject(LimitedReferenceAccess.class,
                            pushedArguments.get(0).asJavaConstant());
            assert heap != null;
            UnsignedWord value = heap.getAddressSpaceSize();
            ConstantNode newNode = ConstantNode.forConstant(gpip.getInjectedArgument(SnippetReflectionProvider.class).forObject(value), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, newNode);
            return true;
        }
        // False signals that the receiver is still not constant and nothing was pushed.
        return false;
    }
}
