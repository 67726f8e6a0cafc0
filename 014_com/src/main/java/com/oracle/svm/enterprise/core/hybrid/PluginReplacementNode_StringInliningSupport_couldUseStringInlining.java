/*
 * Deferred replacement for StringInliningSupport.couldUseStringInlining that forwards the graph
 * builder context and arguments to the plugin's doExecute and returns its answer.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_StringInliningSupport_couldUseStringInlining implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance that holds no state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_StringInliningSupport_couldUseStringInlining();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // No injected argument is fetched here, unlike the singleton and singletonOrNull
        // replacements.
        return Plugin_StringInliningSupport_couldUseStringInlining.doExecute(b, args);
    }
}
