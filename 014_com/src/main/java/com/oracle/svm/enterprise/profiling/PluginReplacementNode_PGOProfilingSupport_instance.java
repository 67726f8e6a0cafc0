/*
 * Replacement function that looks up the SnippetReflectionProvider through the injection provider.
 * It passes that provider, the graph builder context and the call arguments to
 * Plugin_PGOProfilingSupport_instance.doExecute and returns that method's result. One shared
 * instance is kept in FUNCTION.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_PGOProfilingSupport_instance implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_PGOProfilingSupport_instance();

    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The cast assumes the provider returns an object of the requested class.
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_PGOProfilingSupport_instance.doExecute(b, args, snippetReflection);
    }
}
