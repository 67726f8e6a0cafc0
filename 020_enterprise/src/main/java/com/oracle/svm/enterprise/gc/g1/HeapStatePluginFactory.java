/*
 * Registers two invocation plugins against HeapState. GetStatePlugin receives the injection
 * provider; MarkWordOffsetPlugin is built with no arguments.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class HeapStatePluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injectionProvider) {
        plugins.register(HeapState.class, new GetStatePlugin(injectionProvider));
        plugins.register(HeapState.class, new MarkWordOffsetPlugin());
    }
}
