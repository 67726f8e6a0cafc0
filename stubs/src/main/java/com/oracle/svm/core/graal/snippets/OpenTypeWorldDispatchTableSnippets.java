// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

public class OpenTypeWorldDispatchTableSnippets {
    /**
     * Registers the lowerings of the builder's own nodes that load from the dispatch tables of the
     * open type world; none of those nodes stand in here, so there is nothing to register.
     */
    public static void registerLowerings(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
    }
}
