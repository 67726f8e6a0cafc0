/*
 * Adapts a plugin for InstrumentationData.singleton to the ReplacementFunction interface, so a
 * PluginReplacementNode can apply it later: replace fetches the injected SnippetReflectionProvider
 * and passes it, with the graph builder context, target method and arguments, to
 * Plugin_InstrumentationData_singleton.doExecute.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;
import jdk.vm.ci.meta.ResolvedJavaMethod;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_InstrumentationData_singleton implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance; the class holds no state, so any replacement can reuse it.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_InstrumentationData_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, ResolvedJavaMethod targetMethod,
                    GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The provider is looked up by class on each call, and the boolean from doExecute is
        // returned unchanged.
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider)injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_InstrumentationData_singleton.doExecute(b, targetMethod, args, snippetReflection);

    }
}
