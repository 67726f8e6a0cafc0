/*
 * Registers the three fold plugins for ProfilingRuntimeProfile in the graph builder's plugin
 * table. Each plugin receives the injection provider so it can fetch its snippet reflection
 * provider. Calls to data, instance and metadata can then fold to constants while graphs are
 * built.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_ProfilingRuntimeProfile implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingRuntimeProfile.class, new Plugin_ProfilingRuntimeProfile_data(injection));
        plugins.register(ProfilingRuntimeProfile.class, new Plugin_ProfilingRuntimeProfile_instance(injection));
        plugins.register(ProfilingRuntimeProfile.class, new Plugin_ProfilingRuntimeProfile_metadata(injection));
    }
}
