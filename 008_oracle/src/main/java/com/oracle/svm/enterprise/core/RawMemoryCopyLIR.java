package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;

/** A node that the LIR generator lowers through a {@link LirEmitter}. */
public interface RawMemoryCopyLIR {
    void emitLIR(NodeLIRBuilderTool tool, LirEmitter emitter);
}
