/*
 * Registers one fold plugin for each of six DebugOptions accessors, each bound by class and
 * method-name string, so every string must stay in step with its accessor's name.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Replace accesses to methods that read values from {@link DebugOptions}
 * with the values themselves, i.e., constants setup at native-image build time.
 */
public class OptionsPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The reserved-bytes and filter plugins take the injection provider because they fold
        // object values through snippet reflection; the source-level-debug plugin folds a boolean
        // into an int constant and needs none.
        plugins.register(new ReservedAuxiliaryImageBytesFoldPlugin(injection),
                        DebugOptions.class, "getReservedAuxiliaryImageBytes");
        plugins.register(new SourceLevelDebugFoldPlugin(),
                        DebugOptions.class, "getSourceLevelDebug");
        plugins.register(new SourceLevelDebugFilterFoldPlugin(injection),
                        DebugOptions.class, "getSourceLevelDebugFilter");
        plugins.register(new UseCompressedReferencesFoldPlugin(),
                        DebugOptions.class, "useCompressedReferences");
        plugins.register(new UseRuntimeDebugInfoFoldPlugin(),
                        DebugOptions.class, "useRuntimeDebugInfo");
        plugins.register(new UseStringInliningFoldPlugin(),
                        DebugOptions.class, "useStringInlining");
    }
}
