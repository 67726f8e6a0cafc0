package com.oracle.svm.enterprise.core.jvmstat;

import jdk.graal.compiler.word.Word;

/**
 * The prologue at the start of the jvmstat performance data memory, as monitoring tools read it
 * (version 2.0): magic, byte order, major and minor version, accessible flag, used bytes, overflow
 * bytes, modification time stamp, offset and number of the entries.
 */
public final class PerfDataSupport {
    /**
     * Written at offset 0, ahead of every other prologue field.
     */
    private static final int MAGIC = 0xcafec0c0;
    private static final int BYTE_ORDER_OFFSET = 4;
    private static final int MAJOR_VERSION_OFFSET = 5;
    private static final int MINOR_VERSION_OFFSET = 6;
    private static final int ACCESSIBLE_OFFSET = 7;
    /**
     * Each field keeps its natural alignment: ints at multiples of 4, the 8-byte time stamp at 16.
     */
    private static final int USED_OFFSET = 8;
    private static final int OVERFLOW_OFFSET = 12;
    private static final int MOD_TIME_STAMP_OFFSET = 16;
    private static final int ENTRY_OFFSET_OFFSET = 24;
    private static final int NUM_ENTRIES_OFFSET = 28;
    /**
     * The entries begin right after the prologue, so used size and entry offset both start at 32.
     */
    private static final int PROLOGUE_SIZE = 32;

    private PerfDataSupport() {
    }

    /** The bytes the prologue takes; the entries follow it. */
    public static int getCapacity() {
        return PROLOGUE_SIZE;
    }

    /** Writes the prologue and returns the start time. */
    public static long initialize(Word base, boolean bigEndian) {
        /* The magic is always read in big-endian order. */
        int magic = bigEndian ? MAGIC : Integer.reverseBytes(MAGIC);
        // When bigEndian matches the order writeInt uses, reversing the bytes on little-endian
        // stores the magic big-endian in both cases.
        base.writeInt(0, magic);
        // 0 means big-endian, 1 means little-endian.
        base.writeByte(BYTE_ORDER_OFFSET, (byte) (bigEndian ? 0 : 1));
        base.writeByte(MAJOR_VERSION_OFFSET, (byte) 2);
        base.writeByte(MINOR_VERSION_OFFSET, (byte) 0);
        // Readers see the data as not accessible until setInitialized(base, true).
        base.writeByte(ACCESSIBLE_OFFSET, (byte) 0);
        base.writeInt(USED_OFFSET, PROLOGUE_SIZE);
        base.writeInt(OVERFLOW_OFFSET, 0);
        // Zero until setStartTime or refresh stamps it.
        base.writeLong(MOD_TIME_STAMP_OFFSET, 0);
        base.writeInt(ENTRY_OFFSET_OFFSET, PROLOGUE_SIZE);
        base.writeInt(NUM_ENTRIES_OFFSET, 0);
        return System.nanoTime();
    }

    /**
     * Counts bytes from the base, prologue included; for example, 32 plus one 48-byte entry gives
     * 80.
     */
    public static void setUsedSize(Word base, int used) {
        base.writeInt(USED_OFFSET, used);
    }

    /** Counts the entry just added and stamps the modification time. */
    public static void refresh(Word base) {
        // A plain read then write, not atomic, so entries have to be added one at a time.
        base.writeInt(NUM_ENTRIES_OFFSET, base.readInt(NUM_ENTRIES_OFFSET) + 1);
        base.writeLong(MOD_TIME_STAMP_OFFSET, System.nanoTime());
    }

    /** Adds the bytes that did not fit into the memory. */
    public static void markOverflow(Word base, int size) {
        // Accumulates the total of dropped bytes across all calls.
        base.writeInt(OVERFLOW_OFFSET, base.readInt(OVERFLOW_OFFSET) + size);
    }

    public static void setStartTime(Word base, long startTime) {
        // Shares the modification time stamp field; the prologue has no separate start-time field.
        base.writeLong(MOD_TIME_STAMP_OFFSET, startTime);
    }

    public static void setInitialized(Word base, boolean initialized) {
        base.writeByte(ACCESSIBLE_OFFSET, (byte) (initialized ? 1 : 0));
    }
}
