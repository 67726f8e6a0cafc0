/*
 * Wraps Plugin_G1ObjectHeader_getMarkWordOffset as a ReplacementFunction available through the
 * static FUNCTION instance.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_G1ObjectHeader_getMarkWordOffset implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_G1ObjectHeader_getMarkWordOffset();

    /**
     * In contrast to G1ObjectHeader_get, no SnippetReflectionProvider is looked up; the injection
     * provider is not read, and only the context and argument nodes go to doExecute, whose boolean
     * is returned.
     */
    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return Plugin_G1ObjectHeader_getMarkWordOffset.doExecute(b, args);
    }
}
