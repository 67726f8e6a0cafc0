package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfileReflection;
import com.oracle.svm.enterprise.profiling.kinds.ProfileKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the record blocks of each profile kind, keyed by the kind's id.
 */
public class RecordsByKind {
    private final Map<Byte, List<RecordBlock>> recordsByKind;

    public RecordsByKind() {
        recordsByKind = new HashMap<>();
    }

    /**
     * Every known kind gets an entry, so getRecords returns an empty list rather than null for a
     * kind absent from the source object.
     */
    public RecordsByKind(Object object) {
        recordsByKind = new HashMap<>();

        for (ProfileKind profileKind : ProfileKind.values()) {
            List<RecordBlock> blocks = ProfileReflection.read(object, profileKind.getName(), RecordBlock::new);
            recordsByKind.put(profileKind.getId(), blocks != null ? blocks : new ArrayList<>());
        }
    }

    /**
     * Returns null for an id that is not a key, which is always the case on an instance built by
     * the no-argument constructor.
     */
    public List<RecordBlock> getRecords(byte kind) {
        return recordsByKind.get(kind);
    }

    public Map<Byte, List<RecordBlock>> getRecordsByKind() {
        return recordsByKind;
    }
}
