/*
 * Registers a single plugin, built with the injection provider, on RuntimeHolder.get as a static
 * method with no parameters, so the graph builder offers calls to that method to the plugin.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class RuntimeStatePlugins implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(new RuntimeStatePlugin(injection), RuntimeHolder.class, "get");
    }
}
