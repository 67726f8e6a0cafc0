/*
 * Completes a deferred plugin call by passing the call's argument nodes straight to the plugin's
 * doExecute. Unlike its sibling functions, it reads nothing from the injection provider.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_SubstrateEnterpriseOptions_useCompressedReferences implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared instance through which this function is referenced; the class holds no state, so one
     * instance serves every call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_SubstrateEnterpriseOptions_useCompressedReferences();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return Plugin_SubstrateEnterpriseOptions_useCompressedReferences.doExecute(b, args);
    }
}
