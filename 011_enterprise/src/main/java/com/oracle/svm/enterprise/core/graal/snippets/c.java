/*
 * An automatically registered type-check feature that picks the instanceof lowering by hub layout.
 * The closed type world layout gets the lowerings of a TypeCheckHintsFactory. Otherwise the
 * profiled open-type-world instanceof snippets are installed, and then the open-world dispatch
 * table lowerings are added. Each call builds fresh snippet objects from the given options and
 * providers.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.OpenTypeWorldDispatchTableSnippets;
import com.oracle.svm.core.graal.snippets.TypeCheckFeature;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

@AutomaticallyRegisteredFeature
public class c extends TypeCheckFeature {
    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers,
                                     Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        if (SubstrateOptions.useClosedTypeWorldHubLayout()) {
            new TypeCheckHintsFactory(options, providers).registerLowerings(lowerings, providers);
        } else {
            new OpenTypeWorldInstanceOfSnippets(options, providers).registerLowerings(lowerings, providers);
            // This runs after the instanceof registration, so for any node class that both
            // register, the dispatch table entry is the one kept.
            OpenTypeWorldDispatchTableSnippets.registerLowerings(options, providers, lowerings);
        }
    }
}
