/*
 * Resolves a deferred plugin node for haveAssertions by calling
 * Plugin_PersistedRuntimeCodeInstaller_haveAssertions.doExecute with the builder context and
 * argument nodes; the injection provider goes unused.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_PersistedRuntimeCodeInstaller_haveAssertions implements PluginReplacementNode.ReplacementFunction {

    /**
     * The function holds no state, so every node can reuse this shared instance.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_PersistedRuntimeCodeInstaller_haveAssertions();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // Whatever doExecute reports is returned as it is.
        return com.oracle.svm.enterprise.core.auximage.Plugin_PersistedRuntimeCodeInstaller_haveAssertions.doExecute(b, args);
    }
}
