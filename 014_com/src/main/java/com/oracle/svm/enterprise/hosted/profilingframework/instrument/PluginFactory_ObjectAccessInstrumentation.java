/*
 * Registers generated invocation plugins for ObjectAccessInstrumentation's two @Fold accessors,
 * the heap-offset and heap-size global pointers, so snippet graphs receive each CGlobalData object
 * as a build-time constant instead of a call.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_ObjectAccessInstrumentation implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ObjectAccessInstrumentation.class, new Plugin_ObjectAccessInstrumentation_imageHeapOffsetInAddressSpacePointer(injection));
        plugins.register(ObjectAccessInstrumentation.class, new Plugin_ObjectAccessInstrumentation_imageHeapSizePointer(injection));
    }
}
