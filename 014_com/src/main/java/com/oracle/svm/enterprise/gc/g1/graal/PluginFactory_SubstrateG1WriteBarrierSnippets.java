/*
 * Registers one generated plugin for SubstrateG1WriteBarrierSnippets, whose reference-type plugin
 * receives as its constructor argument the injection provider passed to registerPlugins.
 */
package com.oracle.svm.enterprise.gc.g1.graal;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_SubstrateG1WriteBarrierSnippets implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(SubstrateG1WriteBarrierSnippets.class, new Plugin_SubstrateG1WriteBarrierSnippets_getReferenceType(injection));
    }
}
