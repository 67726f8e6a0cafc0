/*
 * Registers LongArithmeticPlugin for calls declared on TlabAllocationSnippets. The plugin is built
 * with the injection provider the registry supplies.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class LongArithmeticPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(TlabAllocationSnippets.class, new LongArithmeticPlugin(injection));
    }
}
