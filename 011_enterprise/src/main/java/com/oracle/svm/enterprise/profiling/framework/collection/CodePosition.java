package com.oracle.svm.enterprise.profiling.framework.collection;

/**
 * A position in the profiled code: the id of a method and a bytecode index in it.
 */
public record CodePosition(int methodID, int bci) {
}
