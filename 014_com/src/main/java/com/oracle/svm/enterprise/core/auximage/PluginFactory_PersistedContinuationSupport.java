package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_PersistedContinuationSupport implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Registers the plugin for PersistedContinuationEntry.bytesCoveredByEntry; this plugin takes no injected
        // arguments, so the provider is not passed on.
        plugins.register(com.oracle.svm.enterprise.core.auximage.PersistedContinuationSupport.PersistedContinuationEntry.class, new com.oracle.svm.enterprise.core.auximage.BytesCoveredByEntryPlugin());
    }
}
