package com.oracle.svm.enterprise.core.heap;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Generated-style factory that attaches the address-space-size fold plugin to
 * AddressSpaceReferenceAccess, passing along the injection provider the plugin needs.
 */
public class AddressSpaceSizePluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(AddressSpaceReferenceAccess.class, new AddressSpaceSizeFoldPlugin(injection));
    }
}
