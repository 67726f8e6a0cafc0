/*
 * Deferred replacement function for calls to CodeCompressionSupport's singleton method. When a
 * replacement node is applied, it fetches the snippet reflection provider from the injection
 * provider. It then delegates to the generated plugin's doExecute, so the deferred path and the
 * direct plugin path share one implementation.
 */
package com.oracle.svm.enterprise.core.codecompression;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;
import jdk.vm.ci.meta.ResolvedJavaMethod;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_CodeCompressionSupport_singleton implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless shared instance, so replacement nodes can reference this one object.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_CodeCompressionSupport_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, ResolvedJavaMethod targetMethod, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // Returns whatever doExecute reports as to whether the call was replaced.
        return Plugin_CodeCompressionSupport_singleton.doExecute(b, targetMethod, args, snippetReflection);
    }
}
