package com.oracle.svm.enterprise.profiling;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the fold plugin that turns SamplingState.isSamplingActive() into a build-time
 * constant.
 */
public class SamplingPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(SamplingState.class, new SamplingActiveFoldPlugin());
    }
}
