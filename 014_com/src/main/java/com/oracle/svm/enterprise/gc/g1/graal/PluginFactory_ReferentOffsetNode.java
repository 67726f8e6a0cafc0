/*
 * Registers one generated plugin, built with no arguments, for ReferentOffsetNode with the given
 * invocation plugins, so nothing from the injection provider reaches it.
 */
package com.oracle.svm.enterprise.gc.g1.graal;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_ReferentOffsetNode implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(ReferentOffsetNode.class, new Plugin_ReferentOffsetNode_referentOffset());
    }
}
