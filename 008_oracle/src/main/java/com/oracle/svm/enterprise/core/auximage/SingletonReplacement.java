package com.oracle.svm.enterprise.core.auximage;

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
 * Folds the call into a constant reference to the SingletonHolder present while the graph is
 * built, so no lookup is done at run time.
 */
final class SingletonReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new SingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // Resolved each time a graph is built, so the constant is whatever singleton exists at
        // that moment.
        SingletonHolder singleton = SingletonHolder.singleton();
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(singleton), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        return true;
    }
}
