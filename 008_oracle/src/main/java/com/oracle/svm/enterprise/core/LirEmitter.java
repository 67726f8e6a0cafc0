package com.oracle.svm.enterprise.core;

import jdk.vm.ci.meta.Value;

/**
 * The LIR generator's side of the memory copy nodes: it emits the copy of a number of bytes
 * between the operands' addresses, with vector instructions where the target has them.
 */
public interface LirEmitter {
    void emitVectorOp(boolean compressed, int vectorLength, Value dst, Value src, Value size, Enum<?> bookkeeping);

    /** The copy that {@code RawMemoryCopyNode} asks for, emitted as the vector operation. */
    default void emitRawMemoryCopy(boolean disjoint, int byteCount, Value first, Value second, Value third, Enum<?> mode) {
        emitVectorOp(disjoint, byteCount, first, second, third, mode);
    }
}
