/*
 * Hooks generated invocation plugins into graph building. Its single registration binds an
 * intrinsic plugin to ThinLockSnippets and hands it the injection provider for injected arguments.
 */
package com.oracle.svm.enterprise.core.monitor;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class MonitorPluginFactory implements GeneratedPluginFactory {

    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Registers generated invocation plugins for the node intrinsics declared in
        // ThinLockSnippets.
        plugins.register(ThinLockSnippets.class, new SlowPathMonitorExitIntrinsicPlugin(injection));
    }
}
