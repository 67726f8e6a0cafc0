/*
 * Groups record blocks by the byte code of their profiling kind. A map is built either empty or
 * from a parsed object that holds one list under each kind's name.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingMaps;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordsByKind {
    private final Map<Byte, List<RecordBlock>> recordsByKind;

    public RecordsByKind() {
        recordsByKind = new HashMap<>();
    }

    public RecordsByKind(Object object) {
        recordsByKind = new HashMap<>();

        for (ProfilingKind profileKind : ProfilingKind.values()) {
            List<RecordBlock> blocks = ProfilingMaps.getList(object, profileKind.getName(), RecordBlock::new);
            // A missing list becomes an empty one, so after this constructor every ProfilingKind
            // code maps to a non-null list.
            recordsByKind.put(profileKind.getCode(), blocks != null ? blocks : new ArrayList<>());
        }
    }

    public List<RecordBlock> getRecords(byte kind) {
        // Boxes the byte for the lookup. An unknown code gives null, as does any code on a map
        // made by the no-argument constructor.
        return recordsByKind.get(kind);
    }

    public Map<Byte, List<RecordBlock>> getRecordsByKind() {
        return recordsByKind;
    }
}
