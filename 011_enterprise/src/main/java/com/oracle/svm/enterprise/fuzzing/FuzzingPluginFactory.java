/*
 * Hooks fuzzing into graph building by registering a FuzzingPlugin for FuzzingInstrumentation. The
 * plugin is built with the given injection provider.
 */
package com.oracle.svm.enterprise.fuzzing;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class FuzzingPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider replacements) {
        plugins.register(FuzzingInstrumentation.class, new FuzzingPlugin(replacements));
    }
}
