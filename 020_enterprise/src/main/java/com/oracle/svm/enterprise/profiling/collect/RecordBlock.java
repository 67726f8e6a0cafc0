/*
 * One block of long records paired with a ctx string, read from a document's "records" and "ctx"
 * keys and changeable through its setters.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;

import java.util.Arrays;
import java.util.Objects;

public class RecordBlock {
    public static final String RECORDS_KEY = "records";
    public static final String CTX_KEY = "ctx";

    private long[] records;
    private String ctx;

    public RecordBlock(Object profilingDocument) {
        this(ProfilingJsonUtils.getPrimitiveArray(profilingDocument, RECORDS_KEY, long[].class),
                ProfilingJsonUtils.getString(profilingDocument, CTX_KEY));
    }

    public RecordBlock(long[] records, String ctx) {
        this.records = records;
        this.ctx = ctx;
    }

    public long[] getRecords() {
        return records;
    }

    public void setRecords(long[] records) {
        this.records = records;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

    /**
     * Equality compares array contents with Arrays.equals rather than identity, so two blocks read
     * separately with the same records and ctx are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecordBlock that = (RecordBlock) o;
        return Arrays.equals(records, that.records) && Objects.equals(ctx, that.ctx);
    }

    /**
     * Combines the same two fields in the same content-based way, keeping the hash consistent with
     * equals; changing the stored array's contents changes the hash.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(ctx);
        result = 31 * result + Arrays.hashCode(records);
        return result;
    }
}
