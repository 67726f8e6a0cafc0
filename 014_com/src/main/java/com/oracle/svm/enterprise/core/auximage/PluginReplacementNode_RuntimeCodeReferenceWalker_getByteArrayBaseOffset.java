/*
 * Replacement function for getByteArrayBaseOffset that delegates to
 * Plugin_RuntimeCodeReferenceWalker_getByteArrayBaseOffset.doExecute with the builder context and
 * argument nodes; its boolean result becomes this function's result.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_RuntimeCodeReferenceWalker_getByteArrayBaseOffset implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class is stateless, so one instance is shared.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_RuntimeCodeReferenceWalker_getByteArrayBaseOffset();

    /**
     * The injection provider is accepted to match the interface but is never read here.
     */
    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return com.oracle.svm.enterprise.core.auximage.Plugin_RuntimeCodeReferenceWalker_getByteArrayBaseOffset.doExecute(b, args);
    }
}
