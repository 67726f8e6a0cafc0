/*
 * Deferred counterpart of SingletonFoldPlugin. When a postponed fold is replayed, it pushes the
 * EnterpriseTruffleSupport singleton as an object constant into the graph and reports the call as
 * replaced.
 */
package com.oracle.svm.enterprise.truffle;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class SingletonReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * The shared instance that SingletonFoldPlugin passes when it defers; it holds no state.
     */
    static PluginReplacementNode.ReplacementFunction INSTANCE = new SingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        EnterpriseTruffleSupport feature = EnterpriseTruffleSupport.singleton();
        // Taken from the injection provider at replacement time, whereas SingletonFoldPlugin takes
        // it once at construction.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(feature), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }
}
