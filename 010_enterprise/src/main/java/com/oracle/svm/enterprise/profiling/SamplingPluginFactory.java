/*
 * Registers a single plugin on ProfilingFeature, matched by the method name isSamplingActive. That
 * plugin takes no injected arguments, unlike the ProfilingSession fold plugin.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the fold plugin that turns ProfilingFeature.isSamplingActive() into a build-time
 * constant.
 */
public class SamplingPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingFeature.class, new SamplingActiveFoldPlugin());
    }
}
