/*
 * Deferred replacement for getArrayIndexScale. It gets the snippet reflection provider and
 * delegates to the plugin's doExecute, so the call is handled the same way as when the plugin runs
 * directly.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_HybridArraycopySnippets_getArrayIndexScale implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_HybridArraycopySnippets_getArrayIndexScale();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The provider is fetched on each call from the injection provider, because the shared
        // FUNCTION instance holds no state.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_HybridArraycopySnippets_getArrayIndexScale.doExecute(b, args, snippetReflection);
    }
}
