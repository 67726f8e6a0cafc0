/*
 * Binds the fold plugin to minAllocationSize by class and method-name string, so the string must
 * match the method's name.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the fold plugin for
 * {@link EnterpriseAddressRangeCommittedMemoryProvider#minAllocationSize}.
 */
public class MinAllocationSizePluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The injection provider is passed on so the plugin can fetch its
        // SnippetReflectionProvider once, at construction.
        plugins.register(new MinAllocationSizeFoldPlugin(injection),
                        EnterpriseAddressRangeCommittedMemoryProvider.class, "minAllocationSize");
    }
}
