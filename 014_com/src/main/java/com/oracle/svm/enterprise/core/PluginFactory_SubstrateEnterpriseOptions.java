/*
 * Registers two plugins for the same class, SubstrateEnterpriseOptions, during graph building. The
 * first is built with the injection provider and the second takes no constructor argument, so only
 * the first is handed the injection provider and the values it supplies.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_SubstrateEnterpriseOptions implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions.class, new Plugin_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes(injection));
        plugins.register(com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions.class, new Plugin_SubstrateEnterpriseOptions_useCompressedReferences());
    }
}
