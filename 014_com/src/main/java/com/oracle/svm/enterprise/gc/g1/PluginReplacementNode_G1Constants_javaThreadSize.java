/*
 * Forwards a deferred replacement to Plugin_G1Constants_javaThreadSize through the
 * ReplacementFunction interface, keeping one stateless instance in FUNCTION.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Constants_javaThreadSize implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Constants_javaThreadSize();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The injection provider is not consulted; only the context and argument nodes reach
        // doExecute, whose boolean result is returned unchanged.
        return Plugin_G1Constants_javaThreadSize.doExecute(b, args);
    }
}
