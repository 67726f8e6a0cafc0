/*
 * Registers the plugin that folds ProfilingSession.instance() into a constant, passing the
 * injection provider so the plugin can obtain its SnippetReflectionProvider when it is
 * constructed.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ProfilingPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingSession.class, new InstanceFoldPlugin(injection));
    }
}
