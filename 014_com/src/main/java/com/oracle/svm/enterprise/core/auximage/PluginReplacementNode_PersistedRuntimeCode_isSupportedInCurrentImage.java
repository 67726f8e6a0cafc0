/*
 * Replacement function for isSupportedInCurrentImage: it hands the builder context and argument
 * nodes to Plugin_PersistedRuntimeCode_isSupportedInCurrentImage.doExecute and returns that call's
 * boolean, without using the injection provider.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_PersistedRuntimeCode_isSupportedInCurrentImage implements PluginReplacementNode.ReplacementFunction {

    /**
     * A single stateless instance is reused for every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_PersistedRuntimeCode_isSupportedInCurrentImage();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // No injected argument is fetched here, unlike the AuxiliaryImageHeapImpl replacement.
        return com.oracle.svm.enterprise.core.auximage.Plugin_PersistedRuntimeCode_isSupportedInCurrentImage.doExecute(b, args);
    }
}
