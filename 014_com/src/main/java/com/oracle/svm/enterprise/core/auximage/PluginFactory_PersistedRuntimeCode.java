/*
 * Adds one invocation plugin, keyed on the ImageSupport class, to the compiler's
 * InvocationPlugins; the factory keeps no state and ignores its injection provider.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_PersistedRuntimeCode implements GeneratedPluginFactory {
    /**
     * Each call registers a fresh plugin instance into the given plugin set.
     */
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Registers the plugin that handles ImageSupport.isSupportedInCurrentImage during
        // graph building; it needs no injected arguments.
        plugins.register(com.oracle.svm.enterprise.core.auximage.ImageSupport.class, new com.oracle.svm.enterprise.core.auximage.IsSupportedInCurrentImagePlugin());
    }
}
