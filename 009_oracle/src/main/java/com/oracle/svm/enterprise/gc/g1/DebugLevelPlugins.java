/*
 * Registers a single plugin, built with the injection provider, on G1Options.getDebugLevel as a
 * static method with no parameters, so the graph builder offers calls to it to that plugin.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class DebugLevelPlugins implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(new DebugLevelPlugin(injection), G1Options.class, "getDebugLevel");
    }
}
