/*
 * Bridges a deferred plugin replacement to Plugin_G1Constants_dirtyCardValue: callers hold the
 * shared FUNCTION instance, and its replace call forwards the graph builder context and argument
 * nodes to doExecute.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Constants_dirtyCardValue implements PluginReplacementNode.ReplacementFunction {

    /**
     * One instance serves every caller because the class keeps no state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Constants_dirtyCardValue();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return Plugin_G1Constants_dirtyCardValue.doExecute(b, args);
    }
}
