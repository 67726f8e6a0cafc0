/*
 * Connects Plugin_G1Constants_tlabEndOffset to the ReplacementFunction interface; the static
 * FUNCTION instance is the entry point and replace just delegates.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Constants_tlabEndOffset implements PluginReplacementNode.ReplacementFunction {

    /**
     * No fields exist, so a single instance is reused for every call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Constants_tlabEndOffset();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // doExecute gets only the context and argument nodes; its result is returned unchanged.
        return Plugin_G1Constants_tlabEndOffset.doExecute(b, args);
    }
}
