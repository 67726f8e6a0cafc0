/*
 * Gives each code position an int index. Small positions get a negative index with bit 31 set, the
 * method ID in bits 10 to 30 and the BCI in bits 0 to 9, so they need no storage. Other positions
 * get dense non-negative indices from a HashMap, and their method ID and BCI are stored as a pair
 * in a flat int array. compress() trims the array and drops the map. After that, index lookups
 * still work, but adding large positions or calling get() fails; clear() restores the fresh state.
 * The class holds no lock of its own.
 */
package com.oracle.svm.enterprise.profiling.framework.collection;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps code positions (method ID and BCI) to compact int indices. Small positions are encoded
 * directly in the index; larger ones are stored in a table.
 */
public class MethodBCITable {
    private static final int INITIAL_METHOD_BCIS_ARRAY_CAPACITY = 32;
    /**
     * This is 2^30 - 1 slots, so newCap * 2 ints, at most 2147483646, still fit in an int array
     * length.
     */
    private static final int MAXIMUM_INDEX_SIZE = (Integer.MAX_VALUE >> 1);

    private static final int SMALL_METHOD_ID_BITS = 21;
    private static final int SMALL_BCI_BITS = 10;
    /**
     * The largest packable values are method ID 2097151 and BCI 1023.
     */
    private static final int MAX_SMALL_METHOD_ID = (1 << SMALL_METHOD_ID_BITS) - 1;
    private static final int SMALL_METHOD_ID_MASK = MAX_SMALL_METHOD_ID;
    private static final int MAX_SMALL_BCI = (1 << SMALL_BCI_BITS) - 1;
    private static final int SMALL_BCI_MASK = MAX_SMALL_BCI;
    /**
     * This is the sign bit, so packed indices are negative and never collide with table indices,
     * which start at 0.
     */
    private static final int SMALL_METHOD_BCI_INDEX_FLAG = 1 << 31;

    /**
     * This map is null once the table is compressed, which freezes it against new large entries.
     */
    private Map<CodePosition, Integer> positionGenerator;
    @ExternallyManagedField
    @UnknownObjectField(availability = BuildPhaseProvider.CompileQueueFinished.class)
    private int[] methodBCIs;

    MethodBCITable() {
        positionGenerator = new HashMap<>();
        // The initial array holds 32 pairs, which is 64 ints.
        methodBCIs = new int[INITIAL_METHOD_BCIS_ARRAY_CAPACITY * 2];
    }

    int getOrCreate(CodePosition cp) {
        return getOrCreate(cp.methodID(), cp.bci());
    }

    private int getOrCreate(int methodID, int bci) {
        assert methodID >= 0 : "Negative method IDs are not allowed.";
        // A negative or too large BCI, or a method ID above 21 bits, cannot be packed. Example:
        // (5, 3) is packed, while (5, -1) goes to the table.
        if (methodID > MAX_SMALL_METHOD_ID || bci < 0 || bci > MAX_SMALL_BCI) {
            return getOrCreateLargeMethodBCI(methodID, bci);
        }
        return getSmallMethodBCI(methodID, bci);
    }

    private static int getSmallMethodBCI(int methodID, int bci) {
        // Example: method ID 5 and BCI 3 give 0x80000000 | 0x1400 | 3, which is 0x80001403.
        return SMALL_METHOD_BCI_INDEX_FLAG | (methodID << SMALL_BCI_BITS) | bci;
    }

    private int getOrCreateLargeMethodBCI(int methodID, int bci) {
        if (positionGenerator == null) {
            throw VMError.shouldNotReachHere("Cannot add new entries to method-bci table after it was compressed.");
        }
        Integer pos = positionGenerator.get(new CodePosition(methodID, bci));
        if (pos != null) {
            return pos;
        }
        // The next index is the current map size, so indices stay dense from 0 to n-1 and match
        // the pair slots in methodBCIs.
        Integer newPos = positionGenerator.size();
        positionGenerator.put(new CodePosition(methodID, bci), newPos);
        setMethodID(newPos, methodID);
        setBci(newPos, bci);
        return newPos;
    }

    private void setMethodID(int idx, int methodID) {
        ensureSize(idx);
        methodBCIs[2 * idx] = methodID;
    }

    private void setBci(int idx, int bci) {
        ensureSize(idx);
        methodBCIs[(2 * idx) + 1] = bci;
    }

    private void ensureSize(int idx) {
        assert idx >= 0;
        int cap = methodBCIs.length / 2;
        if (idx < cap) {
            return;
        }
        int newCap = cap;
        assert (newCap < MAXIMUM_INDEX_SIZE) : "MethodBCITable requires more capacity than expected.";
        // The capacity doubles until idx fits, and the long multiply with the clamp avoids
        // overflow. Example: capacity 32 and idx 32 give 64.
        while ((idx >= newCap)) {
            newCap = (int) Math.min(MAXIMUM_INDEX_SIZE, 2 * (long) newCap);
        }
        int[] newMethodBCIs = new int[newCap * 2];
        System.arraycopy(methodBCIs, 0, newMethodBCIs, 0, methodBCIs.length);
        methodBCIs = newMethodBCIs;
    }

    CodePosition codePosition(int idx) {
        return new CodePosition(methodID(idx), bci(idx));
    }

    /**
     * Shrink the method-bci table to its minimal size. No entries can be added afterwards.
     */
    void compress() {
        if (positionGenerator == null) {
            return;
        }
        // Only the 2 * size ints in use are kept, which leaves no spare capacity.
        final int size = positionGenerator.size();
        int[] newMethodBCIs = new int[size * 2];
        System.arraycopy(methodBCIs, 0, newMethodBCIs, 0, size * 2);
        methodBCIs = newMethodBCIs;
        positionGenerator = null;
    }

    int methodID(int idx) {
        // small indices encode the method ID and BCI directly
        if ((idx & SMALL_METHOD_BCI_INDEX_FLAG) != 0) {
            // Example: 0x80001403 >>> 10 is 0x200005, and masking to 21 bits gives 5.
            return (idx >>> SMALL_BCI_BITS) & SMALL_METHOD_ID_MASK;
        }
        // After compress the map is gone, so only the array length bounds table lookups.
        if (positionGenerator == null || idx < positionGenerator.size()) {
            return methodBCIs[2 * idx];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    int bci(int idx) {
        // small indices encode the method ID and BCI directly
        if ((idx & SMALL_METHOD_BCI_INDEX_FLAG) != 0) {
            // Example: 0x80001403 & 0x3FF gives 3.
            return idx & SMALL_BCI_MASK;
        }
        if (positionGenerator == null || idx < positionGenerator.size()) {
            return methodBCIs[(2 * idx) + 1];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    void clear() {
        // This also reopens a compressed table for new entries.
        positionGenerator = new HashMap<>();
        methodBCIs = new int[INITIAL_METHOD_BCIS_ARRAY_CAPACITY * 2];
    }

    Integer get(CodePosition cp) {
        if (positionGenerator == null) {
            throw new IllegalStateException("Cannot use get if MethodBCITable was compressed.");
        }
        if (cp.methodID() > MAX_SMALL_METHOD_ID || cp.bci() < 0 || cp.bci() > MAX_SMALL_BCI) {
            // Unknown large positions yield null, while small positions always yield an index,
            // even if never added.
            return positionGenerator.get(cp);
        }
        return getSmallMethodBCI(cp.methodID(), cp.bci());
    }
}
