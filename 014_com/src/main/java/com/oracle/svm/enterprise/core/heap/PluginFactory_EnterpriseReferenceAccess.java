/*
 * Registers with the compiler's invocation plugins the plugin for
 * EnterpriseReferenceAccess.getMaxAddressSpaceSize, handing it the injection provider from which
 * it draws injected arguments.
 */
package com.oracle.svm.enterprise.core.heap;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_EnterpriseReferenceAccess implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(EnterpriseReferenceAccess.class, new Plugin_EnterpriseReferenceAccess_getMaxAddressSpaceSize(injection));
    }
}
