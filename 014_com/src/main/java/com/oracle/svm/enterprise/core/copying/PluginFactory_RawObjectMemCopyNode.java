package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

// JaCoCo Exclude

/**
 * Generated plugin factory for node intrinsification {@link RawObjectMemCopyNode}.
 *
 * For more info see {@link GeneratedPluginFactory}.
 */
// @formatter:off
public class PluginFactory_RawObjectMemCopyNode implements GeneratedPluginFactory {
    /**
     * Registers the single copyRawObjects plugin, so calls to it become a RawObjectMemCopyNode in
     * the graph.
     */
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(RawObjectMemCopyNode.class, new Plugin_RawObjectMemCopyNode_copyRawObjects());
    }
}
// @formatter:on
