/*
 * Registers a Plugin_FuzzingInstrumentationData_singleton for FuzzingInstrumentationData with the
 * compiler's invocation plugins, handing it the injection provider so it can fetch injected
 * arguments later.
 */
package com.oracle.svm.enterprise.fuzzing;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_FuzzingInstrumentationData implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(FuzzingInstrumentationData.class, new Plugin_FuzzingInstrumentationData_singleton(injection));
    }
}
