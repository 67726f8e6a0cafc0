/*
 * Deferred counterpart of AddressSpaceSizeFoldPlugin. When the replacement is applied, it folds
 * getAddressSpaceSize on a constant receiver into an object constant holding the UnsignedWord
 * result. With a non-constant receiver it pushes nothing and returns false.
 */
package com.oracle.svm.enterprise.core.heap;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.UnsignedWord;

final class AddressSpaceSizeReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * A single stateless instance, handed to replacePlugin by AddressSpaceSizeFoldPlugin whenever
     * it defers.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new AddressSpaceSizeReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        if (!arguments.get(0).isConstant()) {
            return false;
        }
        // The plugin keeps the snippet reflection provider from construction, whereas this
        // function fetches it from replacements on every use; here it turns the constant back into
        // the host receiver.
        AddressSpaceReferenceAccess object = (AddressSpaceReferenceAccess) replacements.getInjectedArgument(SnippetReflectionProvider.class)
                .asObject(AddressSpaceReferenceAccess.class, arguments.get(0).asJavaConstant());
        assert object != null;
        UnsignedWord result = object.getAddressSpaceSize();
        // The result is pushed as an object constant, matching what the plugin pushes on its
        // direct path.
        ConstantNode resultValue = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(result), b.getMetaAccess(), b.getGraph());

        b.push(JavaKind.Object, resultValue);
        return true;
    }
}
