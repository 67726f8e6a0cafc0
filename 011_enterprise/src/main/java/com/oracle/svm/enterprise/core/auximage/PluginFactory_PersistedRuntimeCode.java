/*
 * Registers IsSupportedInCurrentImagePlugin against PersistedRuntimeCode so
 * isSupportedInCurrentImage calls fold into a 1 or 0 int constant; the injection provider goes
 * unused here.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_PersistedRuntimeCode implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(PersistedRuntimeCode.class, new IsSupportedInCurrentImagePlugin());
    }
}
