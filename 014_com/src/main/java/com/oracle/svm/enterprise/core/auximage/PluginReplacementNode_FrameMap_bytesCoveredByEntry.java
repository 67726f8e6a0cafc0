/*
 * Replacement function that forwards the builder context and argument nodes to
 * Plugin_FrameMap_bytesCoveredByEntry.doExecute and returns its boolean; it needs no injected
 * argument, so the provider is ignored.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_FrameMap_bytesCoveredByEntry implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class has no fields, so one shared instance is enough.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_FrameMap_bytesCoveredByEntry();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return com.oracle.svm.enterprise.core.auximage.Plugin_FrameMap_bytesCoveredByEntry.doExecute(b, args);
    }
}
