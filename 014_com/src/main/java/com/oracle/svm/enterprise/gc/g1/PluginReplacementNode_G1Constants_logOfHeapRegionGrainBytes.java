/*
 * Adapts Plugin_G1Constants_logOfHeapRegionGrainBytes to the
 * PluginReplacementNode.ReplacementFunction interface so the replacement can run later through the
 * shared FUNCTION object.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1Constants_logOfHeapRegionGrainBytes implements PluginReplacementNode.ReplacementFunction {

    /**
     * Created once when the class is initialized; having no fields, the instance can be reused for
     * every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1Constants_logOfHeapRegionGrainBytes();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The result of doExecute is passed straight through.
        return Plugin_G1Constants_logOfHeapRegionGrainBytes.doExecute(b, args);
    }
}
