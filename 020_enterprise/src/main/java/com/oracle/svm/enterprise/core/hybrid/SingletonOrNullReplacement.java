/*
 * Completes a deferred singletonOrNull call: it looks up the singleton at replacement time and
 * pushes it as an object constant, just as SingletonOrNullFoldPlugin does on its direct path.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

/**
 * Replacement similar to {@link HybridSingletonReplacement} but pushes {@code null} if no
 * {@link HybridSingleton} is installed.
 */
final class SingletonOrNullReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Shared instance named by SingletonOrNullFoldPlugin when it defers; the class holds no state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SingletonOrNullReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        HybridSingleton singleton = HybridSingleton.singletonOrNull();
        // Taken from the replacements rather than a field, since this function is created without
        // a provider.
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(singleton), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
