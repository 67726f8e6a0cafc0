/*
 * Registers both profiling-memory plugins: one on ProfilingSupport folds the memory base lookup,
 * and the other on ProfilingSupport.CountersMemorySnippets intrinsifies the counters-memory
 * allocation foreign call.
 */
package com.oracle.svm.enterprise.profiling;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ProfilingMemoryPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ProfilingSupport.class, new ProfilingMemoryBasePlugin(injection));
        plugins.register(ProfilingSupport.CountersMemorySnippets.class, new ForeignCallIntrinsicPlugin(injection));
    }
}
