/*
 * Keys a position by line, bci and a list of types. Each type is stored as its integer id from
 * ProfileNodeFactory, so equality and hashing compare the ids by content.
 */
package com.oracle.svm.enterprise.profiling.metadata.codepositions;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;

import java.util.Arrays;
import java.util.Objects;

import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Places in the code with arrays of {@link ResolvedJavaType} objects.
 */
public final class TypeArrayPositionKey extends LinePositionKey {

    private final int[] typeIds;

    TypeArrayPositionKey(int line, int bci, ResolvedJavaType[] types) {
        super(line, bci);
        typeIds = new int[types.length];
        // Keeps the input order, so the same types in a different order give a different key. An
        // empty array gives an empty id list, and a null array fails when its length is read.
        for (int index = 0; index < types.length; index++) {
            typeIds[index] = ProfileNodeFactory.getTypeId(types[index]);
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
        if ((o == null) || (getClass() != o.getClass()) || !super.equals(o)) {
            return false;
        }
        TypeArrayPositionKey that = (TypeArrayPositionKey) o;
        return Arrays.equals(typeIds, that.typeIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, bci, Arrays.hashCode(typeIds));
    }

    @Override
    public String toString() {
        return super.toString() + "," + Arrays.toString(typeIds);
    }
}
