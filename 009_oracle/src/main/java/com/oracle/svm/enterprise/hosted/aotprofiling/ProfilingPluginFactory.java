/*
 * Registers InstanceFoldPlugin for the parameterless CollectedProfiles.instance() method, so that
 * calls to it are folded into a constant during graph building.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class ProfilingPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(new InstanceFoldPlugin(injection), CollectedProfiles.class, "instance", new Type[0]);
    }
}
