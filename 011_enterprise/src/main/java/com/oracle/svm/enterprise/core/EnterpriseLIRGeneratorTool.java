/*
 * Extends the LIR generator with emitAtomicOp, an atomic memory access whose operation kind is
 * given as any enum.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.vm.ci.meta.Value;

public interface EnterpriseLIRGeneratorTool extends LIRGeneratorTool {
    void emitAtomicOp(boolean fence, int memoryAccessSize, Value address, Value expect, Value update, Enum<?> atomicOpKind);
}
