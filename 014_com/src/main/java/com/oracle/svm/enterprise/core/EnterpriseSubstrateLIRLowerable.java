package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;

/** A node that the enterprise backends lower with their own LIR generator. */
public interface EnterpriseSubstrateLIRLowerable extends LIRLowerable {
    /**
     * Implementers emit through this enterprise tool, which offers raw copies the plain tool
     * lacks.
     */
    void generate(NodeLIRBuilderTool builder, EnterpriseSubstrateLIRGeneratorTool tool);

    /** The generator behind the builder must be an enterprise one, else the cast fails. */
    @Override
    default void generate(NodeLIRBuilderTool builder) {
        generate(builder, (EnterpriseSubstrateLIRGeneratorTool) builder.getLIRGeneratorTool());
    }
}
