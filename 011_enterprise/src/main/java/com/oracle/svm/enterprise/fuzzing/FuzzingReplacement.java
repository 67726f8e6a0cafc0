/*
 * Adapts FuzzingPlugin.doExecute to ReplacementFunction. replace fetches the injected
 * SnippetReflectionProvider and forwards it with the builder context and arguments, then returns
 * doExecute's result.
 */
package com.oracle.svm.enterprise.fuzzing;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class FuzzingReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so this one shared instance can serve every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new FuzzingReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider replacements, ValueNode[] args) {
        return FuzzingPlugin.doExecute(b, args, replacements.getInjectedArgument(SnippetReflectionProvider.class));
    }
}
