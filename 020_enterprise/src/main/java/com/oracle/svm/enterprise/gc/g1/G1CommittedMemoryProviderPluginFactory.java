/*
 * Registers two invocation plugins against G1CommittedMemoryProvider, so the graph builder handles
 * calls to that class's matching methods through them rather than as plain calls.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class G1CommittedMemoryProviderPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injectionProvider) {
        // Neither plugin is given the injection provider; both are built with no arguments.
        plugins.register(G1CommittedMemoryProvider.class, new HeapLayoutShiftPlugin());
        plugins.register(G1CommittedMemoryProvider.class, new HeapLayoutRegionPlugin());
    }
}
