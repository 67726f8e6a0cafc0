package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers one plugin for each card table and barrier constant query on G1Constants, so compiled
 * code gets those values folded in instead of making calls.
 */
public class G1ConstantsPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injectionProvider) {
        plugins.register(G1Constants.class, new CardTableIndexPlugin());
        plugins.register(G1Constants.class, new CardTableShiftPlugin());
        plugins.register(G1Constants.class, new CardTableBasePlugin());
        plugins.register(G1Constants.class, new CardTableLimitPlugin());
        plugins.register(G1Constants.class, new CardTableCardPlugin());
        plugins.register(G1Constants.class, new CardTableQueuePlugin());
        plugins.register(G1Constants.class, new CardTableBufferPlugin());
        plugins.register(G1Constants.class, new CardTableMarkPlugin());
        plugins.register(G1Constants.class, new CardTableClearPlugin());
        plugins.register(G1Constants.class, new CardTableDirtyPlugin());
        plugins.register(G1Constants.class, new CardTableScanPlugin());
        plugins.register(G1Constants.class, new TlabTopOffsetPlugin());
        plugins.register(G1Constants.class, new YoungCardValuePlugin());
    }
}
