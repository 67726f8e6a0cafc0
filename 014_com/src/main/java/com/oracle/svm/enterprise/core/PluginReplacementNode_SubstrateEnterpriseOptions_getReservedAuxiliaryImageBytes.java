/*
 * Completes a deferred plugin call for SubstrateEnterpriseOptions. replace fetches the
 * SnippetReflectionProvider from the injection provider and passes it, with the call's argument
 * nodes, to the plugin's static doExecute; it returns doExecute's result unchanged.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared instance through which this function is referenced; the class holds no state, so one
     * instance serves every call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes.doExecute(b, args, snippetReflection);
    }
}
