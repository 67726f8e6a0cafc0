/*
 * Expands the pointer-to-profiling-memory-base call when a deferred plugin replacement runs:
 * replace reads the injected SnippetReflectionProvider and delegates to
 * Plugin_OffHeapStorage_pointerToProfilingMemoryBase.doExecute with the builder context and
 * argument nodes, and returns that boolean result as is.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_OffHeapStorage_pointerToProfilingMemoryBase implements PluginReplacementNode.ReplacementFunction {
    /**
     * A single stateless instance; replace keeps nothing between calls.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_pointerToProfilingMemoryBase();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // Fetched per call from the injection provider, as the class keeps no reference to it.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_OffHeapStorage_pointerToProfilingMemoryBase.doExecute(b, args, snippetReflection);
    }
}
