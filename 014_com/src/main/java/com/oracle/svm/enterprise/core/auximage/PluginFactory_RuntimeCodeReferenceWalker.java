/*
 * Adds a single invocation plugin keyed on UnsafeAccess to the compiler's plugin set; the factory
 * holds no state, and registerPlugins is its only entry point.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_RuntimeCodeReferenceWalker implements GeneratedPluginFactory {
    /**
     * Each call creates a new plugin instance.
     */
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Registers the plugin for UnsafeAccess.getByteArrayBaseOffset; it is
        // constructed without the injection provider.
        plugins.register(com.oracle.svm.enterprise.core.auximage.UnsafeAccess.class, new com.oracle.svm.enterprise.core.auximage.ByteArrayBaseOffsetPlugin());
    }
}
