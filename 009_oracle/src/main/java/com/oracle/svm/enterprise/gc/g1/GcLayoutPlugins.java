/*
 * Registers one plugin on each of five GcLayoutConstants methods, each found by its name as a
 * static method with no parameters, and none of these plugins is given the injection provider.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class GcLayoutPlugins implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // A plugin is tied to its method only by declaring class plus name string, so renaming a
        // GcLayoutConstants method means changing its string here as well.
        plugins.register(new CardSizePlugin(), GcLayoutConstants.class, "cardSize");
        plugins.register(new JavaThreadSizePlugin(), GcLayoutConstants.class, "javaThreadSize");
        plugins.register(new LogOfHeapRegionGrainBytesPlugin(), GcLayoutConstants.class, "logOfHeapRegionGrainBytes");
        plugins.register(new TlabEndOffsetPlugin(), GcLayoutConstants.class, "tlabEndOffset");
        plugins.register(new TlabTopOffsetPlugin(), GcLayoutConstants.class, "tlabTopOffset");
    }
}
