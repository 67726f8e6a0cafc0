/*
 * Deferred counterpart of RawMemCopyIntrinsicPlugin, run when the recorded call is revisited: it
 * decodes the kind and the direction again and adds a five-argument RawMemCopyNode. If either
 * argument is still not a constant, it returns false and adds nothing.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class RawMemCopyReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * Stateless shared instance that the plugin hands to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new RawMemCopyReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        if (!arguments.get(0).isConstant()) {
            return false;
        }
        // The reflection provider is taken from the injected arguments of Replacements, because
        // this function holds no state of its own.
        JavaKind kind = (JavaKind) replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(JavaKind.class, arguments.get(0).asJavaConstant());
        assert kind != null;
        if (!arguments.get(1).isConstant()) {
            return false;
        }
        boolean forward = arguments.get(1).asJavaConstant().asInt() != 0;
        ValueNode from = arguments.get(2);
        ValueNode to = arguments.get(3);
        ValueNode size = arguments.get(4);
        b.add(new RawMemCopyNode(kind, forward, from, to, size));
        return true;
    }
}
