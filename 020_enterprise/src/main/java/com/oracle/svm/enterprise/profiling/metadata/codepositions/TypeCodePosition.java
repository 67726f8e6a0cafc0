/*
 * An integer code position that also records a type id for each given resolved type, in the same
 * order, and compares, hashes and prints those ids by content.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.enterprise.profiling.ProfilingSupport;

import java.util.Arrays;
import java.util.Objects;

import jdk.vm.ci.meta.ResolvedJavaType;

public final class TypeCodePosition extends IntCodePosition {

    private final int[] typeIds;

    TypeCodePosition(int typeSeed, int typeBCI, ResolvedJavaType[] originals) {
        super(typeSeed, typeBCI);
        typeIds = new int[originals.length];
        for (int i = 0; i < originals.length; i++) {
            // Ids are taken once at construction, and only the int array is kept; the types
            // themselves are not stored.
            typeIds[i] = ProfilingSupport.getTypeId(originals[i]);
        }
    }

    public int[] getTypeIds() {
        return typeIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass() || !super.equals(o)) return false;
        TypeCodePosition that = (TypeCodePosition) o;
        return Arrays.equals(typeIds, that.typeIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, bci, Arrays.hashCode(typeIds));
    }

    @Override
    public String toString() {
        return super.toString() + "," + Arrays.toString(typeIds);
    }
}
