/*
 * Finishes a deferred singletonOrNull call. replace fetches the reflection provider from the
 * injections it is given, then runs SingletonOrNullPlugin's static doExecute.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class SingletonOrNullReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * A single shared instance is used, because the function keeps no state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new SingletonOrNullReplacement();

    @Override
    public boolean replace(GraphBuilderContext context, GeneratedPluginInjectionProvider injections, ValueNode[] arguments) {
        SnippetReflectionProvider snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
        return SingletonOrNullPlugin.doExecute(context, arguments, snippetReflection);
    }
}
