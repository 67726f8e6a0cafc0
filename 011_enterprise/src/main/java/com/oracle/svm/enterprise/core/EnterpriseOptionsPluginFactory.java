/*
 * Registers two invocation plugins for calls declared on EnterpriseOptions: one built with the
 * supplied injection provider and a default plugin built without it.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class EnterpriseOptionsPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(EnterpriseOptions.class, new EnterpriseOptionsPlugin(injection));
        plugins.register(EnterpriseOptions.class, new EnterpriseOptionsDefaultPlugin());
    }
}
