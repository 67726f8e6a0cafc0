/*
 * Adapts Plugin_G1Heap_getHeapBaseAlignment to ReplacementFunction; replace first obtains a
 * SnippetReflectionProvider from the injection provider and then delegates to doExecute with it.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Heap_getHeapBaseAlignment implements PluginReplacementNode.ReplacementFunction {

    /**
     * Static shared instance; the class has no fields, so repeated use shares no data.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Heap_getHeapBaseAlignment();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        // The lookup has to come before this call because doExecute takes the provider as its
        // third argument; its boolean is returned unchanged.
        return Plugin_G1Heap_getHeapBaseAlignment.doExecute(b, args, snippetReflection);
    }
}
