/*
 * Adapts RuntimeRandomnessPlugin's static doExecute to the ReplacementFunction interface. On each
 * replace call, it takes the SnippetReflectionProvider from that call's injection provider and
 * passes it to doExecute with the builder context and arguments. The boolean result is returned as
 * is.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Forwards the replacement to {@link RuntimeRandomnessPlugin#doExecute} with the injected
 * {@link SnippetReflectionProvider}.
 */
final class RandomnessReplacementFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared instance; the class keeps no per-instance state, so a single object is enough.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new RandomnessReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] arguments) {
        // Resolved from the injection provider of this call; nothing is cached between calls.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return RuntimeRandomnessPlugin.doExecute(b, arguments, snippetReflection);
    }
}
