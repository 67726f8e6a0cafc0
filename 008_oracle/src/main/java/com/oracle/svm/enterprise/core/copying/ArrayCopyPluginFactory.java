/*
 * Hooks a CopyRawObjectsPlugin into the given invocation plugins, keyed by the ObjectArrayCopyNode
 * class; the injection provider is received but not passed to the plugin.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the generated plugin for {@link ObjectArrayCopyNode}.
 */
public class ArrayCopyPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins invocationPlugins, GeneratedPluginInjectionProvider injection) {
        invocationPlugins.register(ObjectArrayCopyNode.class, new CopyRawObjectsPlugin());
    }
}
