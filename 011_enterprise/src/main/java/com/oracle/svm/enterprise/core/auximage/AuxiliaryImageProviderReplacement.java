/*
 * Runs when a deferred call of AuxiliaryImageProviderGetPlugin is replaced, and does the fold
 * then. It keeps no state: replace fetches the reflection provider from the injection provider on
 * each call and returns the result of the plugin's static doExecute.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Deferred form of {@link AuxiliaryImageProviderGetPlugin}: does the same fold when the replacement node is processed.
 */
final class AuxiliaryImageProviderReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so one shared instance suffices.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new AuxiliaryImageProviderReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return AuxiliaryImageProviderGetPlugin.doExecute(b, args, injection.getInjectedArgument(SnippetReflectionProvider.class));
    }
}
