/*
 * Registers the plugin that folds ProfilingState.singleton() into an object constant, passing
 * along the injection provider that supplies its snippet reflection provider.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ProfilingStatePluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingState.class, new ProfilingStateSingletonPlugin(injection));
    }
}
