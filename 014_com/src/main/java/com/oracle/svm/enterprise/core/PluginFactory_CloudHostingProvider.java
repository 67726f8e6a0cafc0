/*
 * Registers with the invocation plugins a plugin instance for CloudHostingProvider, built from the
 * given injection provider, so that the plugin can handle calls into that class during graph
 * building.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_CloudHostingProvider implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(com.oracle.svm.enterprise.core.CloudHostingProvider.class, new Plugin_CloudHostingProvider_singleton(injection));
    }
}
