/*
 * Registers AuxiliaryImageProviderGetPlugin against AuxiliaryImageProvider so its get calls fold
 * into an object constant; the injection provider supplies the plugin's snippet reflection.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_AuxiliaryImageProvider implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(AuxiliaryImageProvider.class, new AuxiliaryImageProviderGetPlugin(injection));
    }
}
