package com.oracle.svm.enterprise.profiling.framework;

/**
 * One node of the tree of reasons why objects are in the image heap, as a profile stores it: its
 * ID (its index in the profile's list), the reason type, the ID of its parent, the reason's value
 * and, for reasons that carry object infos, the objects' alignments (else null).
 */
public record ProfilingImageHeapReason(int id, byte typeId, int parentId, String value, long[] objectAlignments) {
}
