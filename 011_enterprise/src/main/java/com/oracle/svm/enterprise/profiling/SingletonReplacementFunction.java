/*
 * Runs the deferred SingletonPlugin fold. It takes the reflection provider from the injection
 * provider passed to replace, not from a plugin instance, and hands the builder and the recorded
 * nodes to SingletonPlugin.doExecute.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class SingletonReplacementFunction implements PluginReplacementNode.ReplacementFunction {
    /**
     * A single instance with no state, shared by every deferred SingletonPlugin call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SingletonReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b,
                           GeneratedPluginInjectionProvider injection,
                           ValueNode[] nodes) {
        return SingletonPlugin.doExecute(
                b, nodes,
                injection.getInjectedArgument(SnippetReflectionProvider.class));
    }
}
