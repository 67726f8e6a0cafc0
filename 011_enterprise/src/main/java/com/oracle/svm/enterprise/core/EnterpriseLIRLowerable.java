/*
 * Lets a node lower itself through lowerWith. That method receives the node builder together with
 * the builder's LIR generator viewed as an EnterpriseLIRGeneratorTool.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;

public interface EnterpriseLIRLowerable extends LIRLowerable {

    void lowerWith(NodeLIRBuilderTool gen, EnterpriseLIRGeneratorTool lirEnterpriseGen);

    @Override
    default void generate(NodeLIRBuilderTool gen) {
        // The cast throws ClassCastException if the active generator does not implement
        // EnterpriseLIRGeneratorTool.
        lowerWith(gen, (EnterpriseLIRGeneratorTool) gen.getLIRGeneratorTool());
    }
}
