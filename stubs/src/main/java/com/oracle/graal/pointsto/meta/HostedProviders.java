// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The providers of the builder's own compilations. */
public class HostedProviders extends Providers {
    private final ConstantReflectionProvider constantReflection;
    private final WordTypes wordTypes;
    private final GraphBuilderConfiguration.Plugins graphBuilderPlugins;

    public HostedProviders(MetaAccessProvider metaAccess, ConstantReflectionProvider constantReflection, WordTypes wordTypes, GraphBuilderConfiguration.Plugins graphBuilderPlugins) {
        super(metaAccess);
        this.constantReflection = constantReflection;
        this.wordTypes = wordTypes;
        this.graphBuilderPlugins = graphBuilderPlugins;
    }

    @Override
    public ConstantReflectionProvider getConstantReflection() {
        return constantReflection;
    }

    public WordTypes getWordTypes() {
        return wordTypes;
    }

    public GraphBuilderConfiguration.Plugins getGraphBuilderPlugins() {
        return graphBuilderPlugins;
    }
}
