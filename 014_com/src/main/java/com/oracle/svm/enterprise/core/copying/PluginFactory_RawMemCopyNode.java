package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

// JaCoCo Exclude

/**
 * Generated plugin factory for node intrinsification {@link RawMemCopyNode}.
 *
 * For more info see {@link GeneratedPluginFactory}.
 */
// @formatter:off
public class PluginFactory_RawMemCopyNode implements GeneratedPluginFactory {
    /**
     * Registers both copyRawMemory plugins on RawMemCopyNode, one per overload.
     */
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The suffixes __0 and __1 keep the two overload plugins apart.
        plugins.register(RawMemCopyNode.class, new Plugin_RawMemCopyNode_copyRawMemory__0(injection));
        plugins.register(RawMemCopyNode.class, new Plugin_RawMemCopyNode_copyRawMemory__1(injection));
    }
}
// @formatter:on
