/*
 * Deferred replacement function for getMaxAddressSpaceSize. It fetches the snippet reflection
 * provider and hands the work to the plugin's static doExecute, so direct and deferred plugin use
 * share one implementation.
 */
package com.oracle.svm.enterprise.core.heap;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_EnterpriseReferenceAccess_getMaxAddressSpaceSize implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance that holds no state, referenced wherever this replacement is needed.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_EnterpriseReferenceAccess_getMaxAddressSpaceSize();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The boolean from doExecute is returned unchanged and tells the graph builder whether the
        // call was replaced.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_EnterpriseReferenceAccess_getMaxAddressSpaceSize.doExecute(b, args, snippetReflection);
    }
}
