/*
 * Registers two generated invocation plugins with Graal, one for the snippets nested in
 * Instrumentation and one for Instrumentation's singleton accessor, so graph building handles
 * those calls through the plugins rather than as plain invocations.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_Instrumentation implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(Instrumentation.InstrumentationSnippets.class, new RuntimeAllocateCountersPlugin(injection));
        plugins.register(Instrumentation.class, new Plugin_Instrumentation_singleton(injection));
    }
}
