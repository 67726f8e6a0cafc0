// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.interpreter.ristretto;

import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.tiers.Suites;

public interface RistrettoSuitesAdapter {

    default void adaptGraphBuilderPlugins(InvocationPlugins plugins) {
    }

    default void adaptSuites(Suites suites, OptionValues options) {
    }
}
