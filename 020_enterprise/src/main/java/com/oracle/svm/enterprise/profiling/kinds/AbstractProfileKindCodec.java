/*
 * Merges and rewrites flat profile record arrays in which every record takes fieldCount()
 * consecutive longs, the first holding a key and the second its counter. mergeRecords reads the
 * counters already stored for a position and folds the incoming records into them by key through
 * toLongMap, addInto and flatten, then writes the result back. translateRecords and recordsByKey
 * remap the keys through a Converter.
 */
package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.adapters.Converter;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractProfileKindCodec implements ProfileKindCodec {
    
    /**
     * The stored and the incoming arrays must both be whole multiples of fieldCount, or the merge
     * stops with an error before anything is written. With two fields per record, stored
     * [5,10,7,1] and incoming [5,3,9,2] are written back as key 5 with 13, key 7 with 1 and key 9
     * with 2, in hash-map iteration order.
     */
    @Override
    public void mergeRecords(CounterStore counters,
                             CodePosition2<?> codePosition,
                             int counterID,
                             long[] inRecords) {
        int fieldCount = fieldCount();
        
        long[] records = readRecords(counters, codePosition, counterID);
        
        if (records.length % fieldCount != 0) {
            throw VMError.shouldNotReachHere("Record must contains " + fieldCount + " fields per invocation.");
        }
        if (inRecords.length % fieldCount != 0) {
            throw VMError.shouldNotReachHere("Record must contains " + fieldCount + " fields per invocation.");
        }
        
        counters.setCounts(counterID, combine(records, inRecords));
    }
    
    /**
     * Keeps only records whose key has an entry in elementMap, and replaces that key with
     * converter.tToInt of the element; each kept record comes out as exactly two longs. For
     * example, [3,40,8,5] with 3 mapped to an element that converts to 12, and 8 unmapped, yields
     * [12,40].
     */
    @Override
    public <T, M> long[] translateRecords(long[] records,
                                          Converter<T, M> converter,
                                          Map<Integer, T> elementMap) {
        int fieldCount = fieldCount();
        if (records.length % fieldCount != 0) {
            throw VMError.shouldNotReachHere("Record must contains " + fieldCount + " fields.");
        }
        
        /* Use List because we don't know in advance the entries we will discard. */
        List<Long> elements = new ArrayList<>();
        
        for (int i = 0; i < records.length; i += fieldCount) {
            int key = (int) records[i];
            long counter = records[i + 1];
            
            T mapped = elementMap.get(key);
            
            if (mapped != null) {
                elements.add((long) converter.tToInt(mapped));
                elements.add(counter);
            }
        }
        
        return elements.stream().mapToLong(e -> e).toArray();
    }
    
    /**
     * Converts each key with converter.intToT; if two keys convert to equal values, the counter of
     * the later record wins.
     */
    public <T, M> Map<T, Long> recordsByKey(Converter<T, M> converter,
                                            long[] records) {
        Map<T, Long> out = new HashMap<>();
        
        for (int i = 0; i < records.length; i += fieldCount()) {
            int key = (int) records[i];
            long counter = records[i + 1];
            
            out.put(converter.intToT(key), counter);
        }
        
        return out;
    }
    
    /**
     * A key repeated within one array keeps only its last counter, so duplicates are not summed at
     * this step.
     */
    private Map<Long, Long> toLongMap(long[] records) {
        Map<Long, Long> result = new HashMap<>();
        
        for (int i = 0; i < records.length; i += fieldCount()) {
            long key = records[i];
            long counter = records[i + 1];
            
            result.put(key, counter);
        }
        
        return result;
    }
    
    /**
     * This function is used to combine two record arrays. Counters of equal keys are added
     * together.
     */
    private long[] combine(long[] left,
                           long[] right) {
        Map<Long, Long> leftMap = toLongMap(left);
        Map<Long, Long> rightMap = toLongMap(right);
        
        return flatten(addInto(leftMap, rightMap));
    }
    
    /**
     * For a key already in target, computeIfPresent adds the counter and putIfAbsent then does
     * nothing; for a new key, computeIfPresent does nothing and putIfAbsent inserts it. target is
     * changed in place and returned.
     */
    private static Map<Long, Long> addInto(Map<Long, Long> target,
                                           Map<Long, Long> addend) {
        addend.forEach((k, v) -> {
            target.computeIfPresent(k, (key, value) -> value + v);
            target.putIfAbsent(k, v);
        });
        return target;
    }
    
    /**
     * The array gets fieldCount slots per map entry, and each entry writes its key and then its
     * counter, in the map's iteration order.
     */
    private long[] flatten(Map<Long, Long> map) {
        int index = 0;
        long[] newRecords = new long[map.size() * fieldCount()];
        
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            Long key = entry.getKey();
            newRecords[index++] = key;
            newRecords[index++] = entry.getValue();
        }
        
        return newRecords;
    }
}
