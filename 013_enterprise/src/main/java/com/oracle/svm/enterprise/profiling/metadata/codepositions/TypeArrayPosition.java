/*
 * A line position carrying the types profiled at that point, reduced to int ids, so equality and
 * hashing compare ids instead of type objects.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.enterprise.profiling.ProfilingUtils;

import java.util.Arrays;
import java.util.Objects;

import jdk.vm.ci.meta.ResolvedJavaType;

public final class TypeArrayPosition extends LinePosition {

    private final int[] typeIds;

    /**
     * Converts each type to its id in order. The id array is as long as the vector, so an empty
     * vector gives an empty array.
     */
    TypeArrayPosition(int line, int bci, ResolvedJavaType[] typeVector) {
        super(line, bci);
        typeIds = new int[typeVector.length];
        for (int i = 0; i < typeVector.length; i++) {
            typeIds[i] = ProfilingUtils.typeId(typeVector[i]);
        }
    }

    public int[] getTypeIds() {
        return typeIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        TypeArrayPosition tvp = (TypeArrayPosition) o;
        return Arrays.equals(typeIds, tvp.typeIds);
    }

    @Override
    public int hashCode() {
        // Mixes line, bci and the content hash of the ids, matching equals, which compares all
        // three.
        return Objects.hash(line, bci, Arrays.hashCode(typeIds));
    }

    @Override
    public String toString() {
        return super.toString() + "," + Arrays.toString(typeIds);
    }

}
