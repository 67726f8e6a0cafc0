/*
 * Forwards a deferred replacement to Plugin_G1Heap_getGC, supplying the graph builder context, the
 * argument nodes and a SnippetReflectionProvider drawn from the injection provider; FUNCTION holds
 * the single shared instance.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Heap_getGC implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Heap_getGC();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // Fetched on every call rather than stored, so the adapter keeps no state and the same
        // FUNCTION works with whatever provider each injection supplies.
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_G1Heap_getGC.doExecute(b, args, snippetReflection);
    }
}
