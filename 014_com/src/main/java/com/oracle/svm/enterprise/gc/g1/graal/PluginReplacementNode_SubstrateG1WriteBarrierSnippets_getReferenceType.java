/*
 * Lets a deferred replacement node finish the reference-type lookup of
 * SubstrateG1WriteBarrierSnippets. replace fetches the snippet reflection provider from the
 * injection provider and returns whatever the generated plugin's static doExecute returns for the
 * builder context, the unchanged argument array and that provider.
 */
package com.oracle.svm.enterprise.gc.g1.graal;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_SubstrateG1WriteBarrierSnippets_getReferenceType implements PluginReplacementNode.ReplacementFunction {
    /**
     * A single instance is shared through this static field, and replace reads no instance state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_SubstrateG1WriteBarrierSnippets_getReferenceType();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_SubstrateG1WriteBarrierSnippets_getReferenceType.doExecute(b, args, snippetReflection);
    }
}
