/*
 * Wraps Plugin_G1Heap_getByteArrayBaseOffset as a ReplacementFunction reachable through the static
 * FUNCTION instance, with replace delegating everything to doExecute.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Heap_getByteArrayBaseOffset implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Heap_getByteArrayBaseOffset();

    /**
     * Unlike the G1Heap_get adapter, no SnippetReflectionProvider is fetched here; only the
     * context and argument nodes are passed on.
     */
    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return Plugin_G1Heap_getByteArrayBaseOffset.doExecute(b, args);
    }
}
