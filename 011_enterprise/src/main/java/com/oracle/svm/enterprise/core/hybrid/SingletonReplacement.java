/*
 * Completes a deferred SingletonPlugin fold: replace fetches the SnippetReflectionProvider from
 * the injection provider on each call and returns what SingletonPlugin.doExecute returns, keeping
 * no state of its own.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Deferred form of {@link SingletonPlugin}: does the same fold when the replacement node is processed.
 */
final class SingletonReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so one shared instance suffices.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SingletonReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return SingletonPlugin.doExecute(b, args, injection.getInjectedArgument(SnippetReflectionProvider.class));
    }
}
