/*
 * Adds ByteArrayBaseOffsetPlugin to the plugin set, keyed on the UnsafeAccess class.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_RuntimeCodeReferenceWalker implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The injection provider goes unused, because the plugin is built with no arguments.
        plugins.register(UnsafeAccess.class, new ByteArrayBaseOffsetPlugin());
    }
}
