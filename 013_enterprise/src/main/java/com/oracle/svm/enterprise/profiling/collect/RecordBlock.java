/*
 * One block of raw counter values plus a context string, read from a parsed object or built
 * directly. Blocks compare and hash by array content, so they behave as values in hashed
 * collections.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfileReflection;

import java.util.Arrays;
import java.util.Objects;

public class RecordBlock {
    private long[] records;
    private String context;

    /**
     * Reads "records" as a long array and "ctx" as the context string, both through
     * ProfileReflection.read.
     */
    public RecordBlock(Object object) {
        this(
                ProfileReflection.read(object, "records", long[].class),
                ProfileReflection.read(object, "ctx")
        );
    }

    public RecordBlock(long[] records, String context) {
        this.records = records;
        this.context = context;
    }

    public long[] getRecords() {
        return records;
    }

    public void setRecords(long[] records) {
        this.records = records;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        RecordBlock other = (RecordBlock) obj;
        // Arrays.equals compares elements, so two blocks holding distinct arrays with the same
        // values and the same context are equal.
        return Arrays.equals(records, other.records) && Objects.equals(context, other.context);
    }

    @Override
    public int hashCode() {
        // Uses the same content-based view as equals, so equal blocks always get equal hashes.
        return 31 * Objects.hash(context) + Arrays.hashCode(records);
    }
}
