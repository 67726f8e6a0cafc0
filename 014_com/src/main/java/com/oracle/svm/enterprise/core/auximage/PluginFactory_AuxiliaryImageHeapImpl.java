/*
 * Registers the single invocation plugin for AuxiliaryImageHeapImpl in the compiler's plugin set.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_AuxiliaryImageHeapImpl implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Unlike the other plugin factories in this package, this one passes the injection
        // provider to the plugin's constructor.
        plugins.register(com.oracle.svm.enterprise.core.auximage.AuxiliaryImageHeapImpl.class, new com.oracle.svm.enterprise.core.auximage.AuxiliaryImageHeapSingletonPlugin(injection));
    }
}
