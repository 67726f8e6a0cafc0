/*
 * Registers the single invocation plugin for callSlowPathMonitorExit in EnterpriseMonitorSnippets
 * with the given InvocationPlugins, building it with the supplied injection provider.
 */
package com.oracle.svm.enterprise.core.monitor;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

// Checkstyle: stop
// @formatter:off

@SuppressWarnings("ALL")
public class PluginFactory_EnterpriseMonitorSnippets implements GeneratedPluginFactory {
    @Override
    @SuppressWarnings("unused")
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The plugin is registered under EnterpriseMonitorSnippets as its declaring class.
        plugins.register(EnterpriseMonitorSnippets.class, new Plugin_EnterpriseMonitorSnippets_callSlowPathMonitorExit(injection));
    }
}
// Checkstyle: resume
// @formatter:on
