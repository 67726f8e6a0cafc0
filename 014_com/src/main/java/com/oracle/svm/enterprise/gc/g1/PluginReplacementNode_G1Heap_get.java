/*
 * Lets a deferred replacement run Plugin_G1Heap_get, which, unlike the plain G1Constants adapters,
 * also receives a SnippetReflectionProvider taken from the injection provider at call time;
 * FUNCTION holds the shared instance.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Heap_get implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Heap_get();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The provider is looked up with its class as the key and cast to that type before it is
        // handed over.
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_G1Heap_get.doExecute(b, args, snippetReflection);
    }
}
