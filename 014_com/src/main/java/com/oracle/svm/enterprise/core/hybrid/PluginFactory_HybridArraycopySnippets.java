/*
 * Registers two invocation plugins on HybridArraycopySnippets, one for the array copy intrinsic
 * and one for the array index scale, each built with the injection provider it needs for injected
 * arguments.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_HybridArraycopySnippets implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(HybridArraycopySnippets.class, new ArraycopyIntrinsicPlugin(injection));
        plugins.register(HybridArraycopySnippets.class, new ArrayIndexScalePlugin(injection));
    }
}
