/*
 * Registers the plugin that folds AuxiliaryImageHeapImpl singleton calls into constants.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_AuxiliaryImageHeapImpl implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The injection provider is passed on so the plugin can get its SnippetReflectionProvider.
        plugins.register(AuxiliaryImageHeapImpl.class, new AuxiliaryImageHeapSingletonPlugin(injection));
    }
}
