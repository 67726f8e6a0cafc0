package com.oracle.svm.enterprise.core.monitor;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class MonitorPluginFactory implements GeneratedPluginFactory {

    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Registers generated invocation plugins for the node intrinsics declared in
        // ThinLockMonitorSnippets.
        plugins.register(ThinLockMonitorSnippets.class, new MonitorInvocationPlugin(injection));
    }
}
