/*
 * LIR emitter extension with one emit operation that takes a byte-op flag, an int write, a
 * predicate, an address, slot data and an enum header.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.lir.LirEmitter;

import jdk.vm.ci.meta.Value;

public interface LirAtomicEmitter extends LirEmitter {

    void emit(boolean isByteOp, int write, Value predicate, Value address, Value slotData, Enum<?> header);
}
