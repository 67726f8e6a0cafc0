/*
 * Folds a call that returns HybridSingleton into an object constant for the current instance,
 * wrapped through snippet reflection, so the graph refers to the build-time object and does no
 * lookup. The call's arguments are never read.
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

final class HybridSingletonReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new HybridSingletonReplacement();

    @SuppressWarnings("unused")
    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        // Read when the replacement is applied, so the instance returned at that moment is the one
        // embedded in the graph.
        HybridSingleton singleton = HybridSingleton.singleton();
        ConstantNode resultValue = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(singleton), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, resultValue);
        return true;
    }
}
