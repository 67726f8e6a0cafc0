/*
 * Registers InstanceFoldPlugin for BuildReportData, so the compiler replaces calls to its @Fold
 * instance() method with a constant instead of a singleton lookup.
 */
package com.oracle.svm.enterprise.diagnostics.data;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class BuildReportPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(BuildReportData.class, new InstanceFoldPlugin(injection));
    }
}
