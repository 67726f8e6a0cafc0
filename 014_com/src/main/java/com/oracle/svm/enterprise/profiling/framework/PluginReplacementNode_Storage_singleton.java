/*
 * Supports the deferred replacement for the Storage singleton lookup: replace obtains the injected
 * SnippetReflectionProvider and delegates to Plugin_Storage_singleton.doExecute with the builder
 * context and argument nodes, returning its boolean.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_Storage_singleton implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless shared instance.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_Storage_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The provider has to be fetched before delegating, since doExecute takes it as a
        // parameter.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // Whatever doExecute reports, replaced or not, is passed straight back.
        return Plugin_Storage_singleton.doExecute(b, args, snippetReflection);
    }
}
