package com.oracle.svm.enterprise.truffle;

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
 * Used when the fold plugin is deferred; it pushes the same constant once the replacement is
 * applied.
 */
final class SingletonReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction INSTANCE = new SingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        EnterpriseTruffleSupport feature = EnterpriseTruffleSupport.singleton();
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // The singleton is embedded as an object constant, so the graph folds the lookup instead
        // of calling it.
        ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(feature), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        // True tells the graph builder the invocation was fully handled and no call is emitted.
        return true;
    }
}
