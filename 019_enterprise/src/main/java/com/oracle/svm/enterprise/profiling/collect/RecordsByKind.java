/*
 * Groups sample records by the id of their profiling kind.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.JsonReader;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordsByKind {
    private final Map<Byte, List<SampleRecord>> recordsByKind;

    public RecordsByKind() {
        // The map starts empty, so recordsOfKind returns null for every id until entries are added
        // through allRecordsByKind.
        this.recordsByKind = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public RecordsByKind(Object profiles) {
        this.recordsByKind = new HashMap<>();
        // Every ProfilingKind gets an entry, with an empty list when its key is absent, so
        // recordsOfKind never returns null for those ids.
        for (ProfilingKind kind : ProfilingKind.values()) {
            List<SampleRecord> records = JsonReader.readList(profiles, kind.getName(), SampleRecord::new);
            this.recordsByKind.put(kind.kindId(), records != null ? records : new ArrayList<>());
        }
    }

    public List<SampleRecord> recordsOfKind(byte profilingKindId) {
        return recordsByKind.get(profilingKindId);
    }

    public Map<Byte, List<SampleRecord>> allRecordsByKind() {
        // Returns the live map, so changes made to it show up in this object.
        return recordsByKind;
    }
}
