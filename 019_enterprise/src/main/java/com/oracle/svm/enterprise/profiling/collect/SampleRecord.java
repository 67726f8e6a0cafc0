/*
 * Holds one sample record: an array of long values and an optional context string. Both are read
 * from the "records" and "ctx" keys or given directly, and records are compared by value.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.JsonReader;

import java.util.Arrays;
import java.util.Objects;

public class SampleRecord {

    private long[] records;
    private String context;

    public SampleRecord(Object recordInfo) {
        this(JsonReader.readValue(recordInfo, "records", long[].class),
                JsonReader.readString(recordInfo, "ctx"));
    }

    public SampleRecord(long[] records, String context) {
        // The array is stored as it is passed and getRecords returns it unchanged, so the caller
        // and this record share it.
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
        SampleRecord other = (SampleRecord) obj;
        // Arrays are compared by content, and two null arrays are equal. Contexts may be null, and
        // two null contexts are equal.
        return Arrays.equals(records, other.records) && Objects.equals(context, other.context);
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares, so equal records hash
        // equally, including when the context or the records are null.
        return 31 * Objects.hash(context) + Arrays.hashCode(records);
    }
}
