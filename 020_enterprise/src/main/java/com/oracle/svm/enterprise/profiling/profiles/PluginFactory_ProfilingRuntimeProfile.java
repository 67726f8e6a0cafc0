/*
 * Registers the data, instance and metadata invocation plugins for ProfilingRuntimeProfile with
 * InvocationPlugins. Each plugin gets the same injection provider, from which the data and
 * instance plugins take their SnippetReflectionProvider.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_ProfilingRuntimeProfile implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.class, new Plugin_ProfilingRuntimeProfile_data(injection));
        plugins.register(com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.class, new Plugin_ProfilingRuntimeProfile_instance(injection));
        plugins.register(com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.class, new Plugin_ProfilingRuntimeProfile_metadata(injection));
    }

}
