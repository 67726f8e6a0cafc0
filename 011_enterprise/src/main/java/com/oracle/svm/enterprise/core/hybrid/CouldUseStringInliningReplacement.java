package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Deferred form of {@link CouldUseStringInliningPlugin}: does the same fold when the replacement node is processed.
 */
final class CouldUseStringInliningReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * One shared instance, passed to replacePlugin when folding is deferred.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new CouldUseStringInliningReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // Folds exactly as the plugin does at once, so both paths give the same result.
        return CouldUseStringInliningPlugin.doExecute(b, args);
    }
}
