/*
 * Registers seven invocation plugins against GcRuntime, so the graph builder handles calls to the
 * matching GcRuntime methods through them. Six of the plugins receive the injection provider
 * passed to registerPlugins.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class GcRuntimePluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injectionProvider) {
        plugins.register(GcRuntime.class, new GetRegistryPlugin(injectionProvider));
        // The only plugin here built without the injection provider.
        plugins.register(GcRuntime.class, new ByteArrayBaseOffsetPlugin());
        plugins.register(GcRuntime.class, new GetGCPlugin(injectionProvider));
        plugins.register(GcRuntime.class, new ImageHeapInfoPlugin(injectionProvider));
        plugins.register(GcRuntime.class, new ImageHeapOffsetPlugin(injectionProvider));
        plugins.register(GcRuntime.class, new PreferredAddressSpaceAlignmentPlugin(injectionProvider));
        plugins.register(GcRuntime.class, new RuntimeCodeInfoGCSupportPlugin(injectionProvider));
    }
}
