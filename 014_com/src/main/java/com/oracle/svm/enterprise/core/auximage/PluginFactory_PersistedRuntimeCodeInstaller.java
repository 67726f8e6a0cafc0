package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_PersistedRuntimeCodeInstaller implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Registers the plugin for PersistedCodeInstaller.haveAssertions; the provider is
        // unused because the plugin needs nothing injected.
        plugins.register(com.oracle.svm.enterprise.core.auximage.PersistedCodeInstaller.class, new com.oracle.svm.enterprise.core.auximage.HaveAssertionsPlugin());
    }
}
