/*
 * Supplies the generated plugins for StringCodepointStubs. Its only registration is the fold
 * plugin for the minimum-features query.
 */
package com.oracle.svm.enterprise.graal;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the fold plugin for {@link StringCodepointStubs}.
 */
public class StringCodepointPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The injection provider is passed on so the plugin can obtain its
        // SnippetReflectionProvider.
        plugins.register(StringCodepointStubs.class, new MinimumFeaturesFoldPlugin(injection));
    }
}
