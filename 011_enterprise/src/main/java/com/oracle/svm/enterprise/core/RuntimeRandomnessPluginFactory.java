/*
 * Registers RuntimeRandomnessPlugin for calls declared on RuntimeRandomness. The plugin is built
 * with the injection provider passed to registerPlugins.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class RuntimeRandomnessPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(RuntimeRandomness.class, new RuntimeRandomnessPlugin(injection));
    }
}
