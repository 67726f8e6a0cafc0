/*
 * Lets a deferred plugin replacement expand the striped profiling counters memory size call:
 * replace takes the SnippetReflectionProvider from the injection provider and passes it, with the
 * builder context and argument nodes, to
 * Plugin_OffHeapStorage_getStripedProfilingCountersMemorySize.doExecute, returning that boolean
 * unchanged.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_OffHeapStorage_getStripedProfilingCountersMemorySize implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class holds no state, so this one instance serves every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_getStripedProfilingCountersMemorySize();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The provider is not among args, so it must come from the injection context.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_OffHeapStorage_getStripedProfilingCountersMemorySize.doExecute(b, args, snippetReflection);
    }
}
