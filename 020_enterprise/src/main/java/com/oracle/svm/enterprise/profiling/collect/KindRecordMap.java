/*
 * Indexes RecordBlock lists by each ProfilingKind's byte code, reading one list per kind from the
 * document.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KindRecordMap {
    private final Map<Byte, List<RecordBlock>> recordsByKind;

    public KindRecordMap() {
        this.recordsByKind = new HashMap<>();
    }

    /**
     * Each ProfilingKind gets an entry keyed by getCode, holding what getAndMapList returns under
     * getName.
     */
    public KindRecordMap(Object profilingDocument) {
        this.recordsByKind = new HashMap<>();
        for (ProfilingKind kind : ProfilingKind.values()) {
            List<RecordBlock> blockList = ProfilingJsonUtils.getAndMapList(profilingDocument, kind.getName(), RecordBlock::new);
            this.recordsByKind.put(kind.getCode(), blockList);
        }
    }

    /**
     * Returns null for a code no kind was stored under, as with the empty map of the no-argument
     * constructor.
     */
    public List<RecordBlock> recordsOf(byte code) {
        return recordsByKind.get(code);
    }

    public Map<Byte, List<RecordBlock>> getRecordsByKind() {
        return recordsByKind;
    }
}
