package com.oracle.svm.enterprise.profiling.framework.collection;

import com.oracle.svm.shared.util.VMError;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This class stores pairs of method IDs and bytecode indexes (BCIs). To save space, small method
 * IDs and BCIs are encoded directly into the returned index instead of being stored in the table.
 */
public class MethodBCITable {

    private static final int INITIAL_METHOD_BCIS_ARRAY_CAPACITY = 32;
    /**
     * Capped at half of Integer.MAX_VALUE so that 2 * index, the array slot of a pair, cannot
     * overflow an int.
     */
    private static final int MAXIMUM_INDEX_SIZE = Integer.MAX_VALUE / 2;

    /**
     * Method IDs take 21 bits and BCIs 10 bits; with the flag bit this fills all 32 bits of a
     * small index.
     */
    private static final int SMALL_METHOD_ID_BITS = 21;
    private static final int SMALL_BCI_BITS = 10;

    private static final int MAX_SMALL_METHOD_ID = (1 << SMALL_METHOD_ID_BITS) - 1;
    private static final int SMALL_METHOD_ID_MASK = (1 << SMALL_METHOD_ID_BITS) - 1;

    private static final int MAX_SMALL_BCI = (1 << SMALL_BCI_BITS) - 1;
    private static final int SMALL_BCI_MASK = (1 << SMALL_BCI_BITS) - 1;

    /**
     * The sign bit marks a small index, so table indexes (below MAXIMUM_INDEX_SIZE) never carry it
     * and the two kinds cannot collide.
     */
    private static final int SMALL_METHOD_BCI_INDEX_FLAG = 1 << 31;

    private Map<CodePosition, Integer> codePositionLookup;
    /**
     * IDs and BCIs of calling contexts and codePositions. Each pair is stored at two positions.
     */
    private int[] methodBCIs;

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(MethodBCITable.class);
        register.accept(CodePosition.class);
    }

    MethodBCITable() {
        this.codePositionLookup = new HashMap<>();
        this.methodBCIs = new int[2 * INITIAL_METHOD_BCIS_ARRAY_CAPACITY];
    }

    int getOrCreate(CodePosition codePosition) {
        return this.getOrCreate(codePosition.methodID(), codePosition.bci());
    }

    private int getOrCreate(int methodID, int bci) {
        assert methodID >= 0 : "Negative method IDs are not allowed.";
        // Negative or over-wide BCIs and method IDs above 21 bits cannot be packed, so they get a
        // real table slot instead.
        if (MAX_SMALL_METHOD_ID < methodID || bci < 0 || MAX_SMALL_BCI < bci) {
            return this.getOrCreateLargeMethodBCI(methodID, bci);
        }

        return getSmallMethodBCI(methodID, bci);
    }

    /**
     * Creates a special index value that does not actually index into the arrays, but indicates that
     * no storage in the arrays was reserved for this pair and the data can be recreated.
     *
     * @param methodID the method ID to encode. this value must be between 0 and
     *            {@link #MAX_SMALL_METHOD_ID}
     * @param bci the bci value to encode. this value must be between 0 and {@link #MAX_SMALL_BCI}
     */
    private static int getSmallMethodBCI(int methodID, int bci) {
        int index = SMALL_METHOD_BCI_INDEX_FLAG;
        // Example: method 5, BCI 3 gives 0x80000000 | (5 << 10) | 3 = 0x80001403.
        index = index | methodID << SMALL_BCI_BITS;
        index = index | bci;

        return index;
    }

    private int getOrCreateLargeMethodBCI(int methodID, int bci) {
        // After compress() the lookup map is gone, so no new large entries can be numbered.
        if (this.codePositionLookup == null) {
            throw VMError.shouldNotReachHere("Cannot add new entries to method-bci table after it was compressed.");
        }
        Integer index = this.codePositionLookup.get(new CodePosition(methodID, bci));
        if (index != null) {
            return index;
        }

        // New indexes are dense: the next index equals the number of entries so far, which
        // compress() relies on.
        index = this.codePositionLookup.size();
        this.codePositionLookup.put(new CodePosition(methodID, bci), index);

        this.setMethodID(index, methodID);
        this.setBci(index, bci);

        return index;
    }

    private void setMethodID(int index, int methodID) {
        ensureSize(index);
        methodBCIs[2 * index] = methodID;
    }

    private void setBci(int index, int bci) {
        ensureSize(index);
        methodBCIs[2 * index + 1] = bci;
    }

    private void ensureSize(int index) {
        assert index >= 0;
        int capacity = methodBCIs.length / 2;
        if (index < capacity) {
            return;
        }
        int newCapacity = capacity;
        assert newCapacity < MAXIMUM_INDEX_SIZE : "MethodBCITable requires more capacity than expected.";
        // Doubles until the index fits, clamped to MAXIMUM_INDEX_SIZE; e.g. capacity 32 and index
        // 70 grow to 128.
        while (index >= newCapacity) {
            newCapacity = (int) Math.min(MAXIMUM_INDEX_SIZE, (long) newCapacity * 2);
        }
        int[] newMethodBCIs = new int[newCapacity * 2];
        System.arraycopy(methodBCIs, 0, newMethodBCIs, 0, methodBCIs.length);
        methodBCIs = newMethodBCIs;
    }

    CodePosition codePosition(int index) {
        return new CodePosition(this.methodID(index), this.bci(index));
    }

    void compress() {
        if (this.codePositionLookup == null) {
            return;
        }

        int requiredCapacity = this.codePositionLookup.size();
        int[] compressedMethodBCIs = new int[2 * requiredCapacity];
        // Keeps only the used pairs; the map size equals the number of stored pairs because
        // indexes are dense.
        System.arraycopy(this.methodBCIs, 0, compressedMethodBCIs, 0, 2 * requiredCapacity);
        this.methodBCIs = compressedMethodBCIs;

        this.codePositionLookup = null;
    }

    int methodID(int index) {
        if ((index & SMALL_METHOD_BCI_INDEX_FLAG) != 0) {
            // Unsigned shift keeps the flag bit from smearing into the method ID.
            return ((index >>> SMALL_BCI_BITS) & SMALL_METHOD_ID_MASK);
        }
        // Slots past the map size hold zeros from growth, so reads there are rejected while the
        // map exists; after compress the array bounds check applies.
        if (codePositionLookup != null && index >= codePositionLookup.size()) {
            throw new IndexOutOfBoundsException();
        }
        return methodBCIs[2 * index];
    }

    int bci(int index) {
        if ((index & SMALL_METHOD_BCI_INDEX_FLAG) != 0) {
            return (index & SMALL_BCI_MASK);
        }
        if (codePositionLookup != null && index >= codePositionLookup.size()) {
            throw new IndexOutOfBoundsException();
        }
        return methodBCIs[2 * index + 1];
    }

    void clear() {
        this.codePositionLookup = new HashMap<>();
        this.methodBCIs = new int[2 * INITIAL_METHOD_BCIS_ARRAY_CAPACITY];
    }

    /**
     * Returns the index of an existing but equivalent method-BCI entry in the table.
     *
     * @param codePosition the codePosition to find; can contain any method ID and BCI
     */
    Integer get(CodePosition codePosition) {
        if (this.codePositionLookup == null) {
            throw new IllegalStateException("Cannot use get if MethodBCITable was compressed.");
        }
        // Same small/large split as getOrCreate, so a small pair yields its packed index without
        // any lookup and never returns null.
        if (MAX_SMALL_METHOD_ID < codePosition.methodID() || codePosition.bci() < 0 || MAX_SMALL_BCI < codePosition.bci()) {
            return this.codePositionLookup.get(codePosition);
        }

        return getSmallMethodBCI(codePosition.methodID(), codePosition.bci());
    }
}
