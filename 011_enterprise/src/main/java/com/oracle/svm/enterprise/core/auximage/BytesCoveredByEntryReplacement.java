/*
 * Completes a deferred bytesCoveredByEntry fold: replace delegates to
 * BytesCoveredByEntryPlugin.doExecute, so deferred and immediate folding yield the same int
 * constant.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Replacement for {@link PersistedContinuationSupport.PersistedContinuationEntry#bytesCoveredByEntry}.
 */
final class BytesCoveredByEntryReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance, handed to replacePlugin by BytesCoveredByEntryPlugin when deferral is
     * requested.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new BytesCoveredByEntryReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return BytesCoveredByEntryPlugin.doExecute(b, args);
    }
}
