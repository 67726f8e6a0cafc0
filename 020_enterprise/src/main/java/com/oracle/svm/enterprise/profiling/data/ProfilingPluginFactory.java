/*
 * Registers five fold plugins on ProfilingDataCounterStore; each is built with the same injection
 * provider, from which the fold plugins in this package take their SnippetReflectionProvider.
 */
package com.oracle.svm.enterprise.profiling.data;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ProfilingPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingDataCounterStore.class, new AllocationFailedMessageFold(injection));
        plugins.register(ProfilingDataCounterStore.class, new PathCountersFold(injection));
        plugins.register(ProfilingDataCounterStore.class, new PathProfilingInstrumentationFold(injection));
        plugins.register(ProfilingDataCounterStore.class, new PointerToMemoryStartFoldPlugin(injection));
        plugins.register(ProfilingDataCounterStore.class, new CountersMemorySizeFoldPlugin(injection));
    }

}
