/*
 * Binds two plugins, neither given the injection provider, to HeapLayout's
 * getCompressedReferenceShift and getRegionSize as static methods with no parameters, so the graph
 * builder offers calls to them to these plugins first.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class HeapRegionPlugins implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(new CompressedReferenceShiftPlugin(), HeapLayout.class, "getCompressedReferenceShift");
        plugins.register(new RegionSizePlugin(), HeapLayout.class, "getRegionSize");
    }
}
