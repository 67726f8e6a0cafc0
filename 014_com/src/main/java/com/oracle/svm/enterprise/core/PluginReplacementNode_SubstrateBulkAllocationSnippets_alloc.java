/*
 * Completes a deferred plugin call for SubstrateBulkAllocationSnippets. replace fetches the
 * SnippetReflectionProvider from the injection provider and passes it, together with the target
 * method and the argument nodes, to the plugin's static doExecute; it returns doExecute's result
 * unchanged.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;
import jdk.vm.ci.meta.ResolvedJavaMethod;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_SubstrateBulkAllocationSnippets_alloc implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared instance through which this function is referenced; the class holds no state, so one
     * instance serves every call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_SubstrateBulkAllocationSnippets_alloc();

    @Override
    public boolean replace(GraphBuilderContext b, ResolvedJavaMethod targetMethod, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_SubstrateBulkAllocationSnippets_alloc.doExecute(b, targetMethod, args, snippetReflection);
    }
}
