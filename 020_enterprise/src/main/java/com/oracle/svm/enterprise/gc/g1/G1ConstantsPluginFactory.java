/*
 * Registers thirteen invocation plugins against G1Constants, so calls to the matching G1Constants
 * methods are handled by those plugins while graphs are built. None of them receives the injection
 * provider, so each is constructed with no arguments. The factory keeps no state of its own, and
 * each registerPlugins call adds the same set to the table it is given.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class G1ConstantsPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injectionProvider) {
        plugins.register(G1Constants.class, new CardQueueIndexOffsetPlugin());
        plugins.register(G1Constants.class, new CardTableShiftPlugin());
        plugins.register(G1Constants.class, new CardQueueBufferOffsetPlugin());
        plugins.register(G1Constants.class, new CardSizePlugin());
        plugins.register(G1Constants.class, new DirtyCardValuePlugin());
        plugins.register(G1Constants.class, new JavaThreadSizePlugin());
        plugins.register(G1Constants.class, new LogOfHeapRegionGrainBytesPlugin());
        plugins.register(G1Constants.class, new SatbQueueBufferOffsetPlugin());
        plugins.register(G1Constants.class, new SatbQueueIndexOffsetPlugin());
        plugins.register(G1Constants.class, new SatbQueueMarkingActiveOffsetPlugin());
        plugins.register(G1Constants.class, new TlabEndOffsetPlugin());
        plugins.register(G1Constants.class, new TlabTopOffsetPlugin());
        plugins.register(G1Constants.class, new YoungCardValuePlugin());
    }
}
