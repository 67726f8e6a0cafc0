/*
 * Adapts CorePlugin's static doExecute to the ReplacementFunction interface. On each replace call,
 * it looks up the SnippetReflectionProvider from the injection provider given to that call and
 * hands it to doExecute with the builder context and arguments. The boolean that doExecute returns
 * is passed back unchanged.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Forwards the replacement to {@link CorePlugin#doExecute} with the injected
 * {@link SnippetReflectionProvider}.
 */
final class DoExecuteReplacementFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared instance that callers reference; the class has no instance fields, so one object
     * serves every use.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new DoExecuteReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] arguments) {
        // Taken from this call's injection provider; nothing is cached on the instance.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return CorePlugin.doExecute(b, arguments, snippetReflection);
    }
}
