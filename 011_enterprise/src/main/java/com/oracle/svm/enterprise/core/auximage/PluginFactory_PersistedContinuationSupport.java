/*
 * Registers BytesCoveredByEntryPlugin against the nested PersistedContinuationEntry class, the
 * declaring class of bytesCoveredByEntry, so its calls fold into an int constant during graph
 * building.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_PersistedContinuationSupport implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(PersistedContinuationSupport.PersistedContinuationEntry.class, new BytesCoveredByEntryPlugin());
    }
}
