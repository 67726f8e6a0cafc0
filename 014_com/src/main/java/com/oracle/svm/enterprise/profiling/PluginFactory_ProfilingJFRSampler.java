/*
 * Invocation plugin factory for ProfilingJFRSampler. It registers
 * Plugin_ProfilingJFRSampler_singleton for that class and builds it with the injection provider
 * given at registration.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_ProfilingJFRSampler implements GeneratedPluginFactory {
    @Override
    @SuppressWarnings("unused")
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingJFRSampler.class, new Plugin_ProfilingJFRSampler_singleton(injection));
    }
}
