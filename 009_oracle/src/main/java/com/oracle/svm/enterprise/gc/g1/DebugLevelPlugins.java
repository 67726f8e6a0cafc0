package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Routes G1Options.getDebugLevel to a plugin built with the injection provider.
 */
public class DebugLevelPlugins implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(new DebugLevelPlugin(injection), G1Options.class, "getDebugLevel");
    }
}
