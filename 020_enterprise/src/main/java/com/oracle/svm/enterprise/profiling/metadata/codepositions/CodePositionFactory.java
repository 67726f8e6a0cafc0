package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Hands out shared {@link IntCodePosition} objects, so that equal positions are the same object.
 */
public interface CodePositionFactory {
    IntCodePosition internPlain(int id, int bci);
    IntCodePosition internFlagged(int id, int bci, byte flag);
    IntCodePosition internTypes(int id, int bci, ResolvedJavaType[] types);
    IntCodePosition internArrays(int id, int bci, int[] arr1, int[] arr2);
}
