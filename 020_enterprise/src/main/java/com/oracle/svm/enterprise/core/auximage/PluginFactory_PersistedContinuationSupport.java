/*
 * Registers BytesCoveredByEntryPlugin on PersistedContinuationEntry, the nested class of
 * PersistedContinuationSupport that declares bytesCoveredByEntry.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.enterprise.core.auximage.PersistedContinuationSupport.PersistedContinuationEntry;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_PersistedContinuationSupport implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The injection provider is not used, because that plugin's constructor takes no
        // arguments.
        plugins.register(PersistedContinuationEntry.class, new BytesCoveredByEntryPlugin());
    }
}
