/*
 * Registers SingletonPlugin against AuxiliaryImageHeap so its singleton calls fold into an object
 * constant; the plugin gets the injection provider to obtain snippet reflection.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_AuxiliaryImageHeapImpl implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(AuxiliaryImageHeap.class, new SingletonPlugin(injection));
    }
}
