/*
 * Replacement function for the AuxiliaryImageHeapImpl singleton plugin: it takes the
 * SnippetReflectionProvider from the injection provider and hands it, with the builder context and
 * the call's argument nodes, to Plugin_AuxiliaryImageHeapImpl_singleton.doExecute.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_AuxiliaryImageHeapImpl_singleton implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class has no fields, so this one shared instance serves every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_AuxiliaryImageHeapImpl_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
        // The boolean from doExecute is returned unchanged as this replacement's outcome.
        return com.oracle.svm.enterprise.core.auximage.Plugin_AuxiliaryImageHeapImpl_singleton.doExecute(b, args, snippetReflection);
    }
}
