/*
 * Registers nine plugins on VmRuntime methods for the graph builder, and every one except
 * ByteArrayBaseOffsetPlugin is built with the injection provider. Entries that pass
 * InvocationPlugin.Receiver.class target instance methods with no other parameters, and the rest
 * target static methods with no parameters.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ImageHeapPlugins implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // get, getByteArrayBaseOffset and getImageHeapInfo have no argument types listed, so each
        // matches only a static method of that name with no parameters.
        plugins.register(new VmGetPlugin(injection), VmRuntime.class, "get");
        plugins.register(new ByteArrayBaseOffsetPlugin(), VmRuntime.class, "getByteArrayBaseOffset");
        // Receiver.class is not a real parameter: it marks the call as an instance call, and the
        // plugin receives the VmRuntime object through it.
        plugins.register(new GetGCPlugin(injection), VmRuntime.class, "getGC", InvocationPlugin.Receiver.class);
        plugins.register(new ImageHeapInfoPlugin(injection), VmRuntime.class, "getImageHeapInfo");
        plugins.register(new ImageHeapNullRegionSizePlugin(injection), VmRuntime.class, "getImageHeapNullRegionSize", InvocationPlugin.Receiver.class);
        plugins.register(new ImageHeapOffsetInAddressSpacePlugin(injection), VmRuntime.class, "getImageHeapOffsetInAddressSpace", InvocationPlugin.Receiver.class);
        plugins.register(new PageSizePlugin(injection), VmRuntime.class, "getPageSize", InvocationPlugin.Receiver.class);
        plugins.register(new PreferredAddressSpaceAlignmentPlugin(injection), VmRuntime.class, "getPreferredAddressSpaceAlignment", InvocationPlugin.Receiver.class);
        plugins.register(new RuntimeCodeInfoGCSupportPlugin(injection), VmRuntime.class, "getRuntimeCodeInfoGCSupport", InvocationPlugin.Receiver.class);
    }
}
