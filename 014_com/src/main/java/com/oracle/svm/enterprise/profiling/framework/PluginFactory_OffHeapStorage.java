/*
 * Registers against OffHeapStorage the six fold plugins for its build-time-constant methods, one
 * plugin per method. Each is given the same injection provider, from which it takes its
 * SnippetReflectionProvider.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the plugins that fold the off-heap storage singleton and the data it hands out for
 * the profiling counters.
 */
public class PluginFactory_OffHeapStorage implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Each plugin is built with its own method name and its own copy of the injected provider.
        // Folding another OffHeapStorage method needs a new plugin class and one more register
        // line here.
        plugins.register(OffHeapStorage.class, new Plugin_OffHeapStorage_getAllocationFailedErrorMessage(injection));
        plugins.register(OffHeapStorage.class, new Plugin_OffHeapStorage_getNonStripedProfilingCountersMemorySize(injection));
        plugins.register(OffHeapStorage.class, new Plugin_OffHeapStorage_getStripedProfilingCountersMemorySize(injection));
        plugins.register(OffHeapStorage.class, new Plugin_OffHeapStorage_pointerToProfilingMemoryBase(injection));
        plugins.register(OffHeapStorage.class, new Plugin_OffHeapStorage_profilingMemoryBaseNode(injection));
        plugins.register(OffHeapStorage.class, new Plugin_OffHeapStorage_singleton(injection));
    }
}
