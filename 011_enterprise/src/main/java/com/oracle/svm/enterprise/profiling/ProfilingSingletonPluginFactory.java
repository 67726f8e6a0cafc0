/*
 * Connects SingletonPlugin to the invocation plugins of ProfilingJFRSampler and passes it the
 * injection provider, from which it takes the snippet reflection provider. It follows the same
 * pattern as the factory for ProfilingController.instance().
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ProfilingSingletonPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins,
                                GeneratedPluginInjectionProvider injection) {
        // Folds ProfilingJFRSampler.singleton() into a constant when graphs are built.
        plugins.register(ProfilingJFRSampler.class, new SingletonPlugin(injection));
    }
}
