/*
 * Registers with the invocation plugins a plugin instance for SubstrateBulkAllocationSnippets,
 * built from the given injection provider, so that the plugin can handle calls into that class
 * during graph building.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_SubstrateBulkAllocationSnippets implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(com.oracle.svm.enterprise.core.SubstrateBulkAllocationSnippets.class, new Plugin_SubstrateBulkAllocationSnippets_alloc(injection));
    }
}
