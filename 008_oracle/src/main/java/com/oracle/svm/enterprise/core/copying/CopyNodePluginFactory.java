/*
 * Adds two invocation plugins keyed by the RawMemoryCopyNode class: a plain copy plugin and an
 * enum-carrying variant. Each plugin is built with the same injection provider, so both can reach
 * the injected arguments.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the generated plugins for {@link RawMemoryCopyNode}.
 */
public class CopyNodePluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins invocationPlugins, GeneratedPluginInjectionProvider injection) {
        invocationPlugins.register(RawMemoryCopyNode.class, new CopyRawMemoryPlugin(injection));
        // Both registrations share the node class as their key; they are added one after the other
        // into the same plugin set.
        invocationPlugins.register(RawMemoryCopyNode.class, new CopyRawMemoryEnumPlugin(injection));
    }
}
