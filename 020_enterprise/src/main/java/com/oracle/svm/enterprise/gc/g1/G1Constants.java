/*
 * Holds thirteen int values of the native G1 collector in one image singleton, set once through
 * the constructor. Each static accessor is marked @Fold, so a call in compiled code is replaced at
 * build time by the field read through singleton(). The fold plugins in this package push these
 * same values as int constants. A G1Constants must be registered in ImageSingletons before any
 * accessor is folded or called.
 */
package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * The constants of the native G1 collector that compiled code needs (card table geometry, the
 * offsets of the queues and of the TLAB in its thread data), taken once at build time and folded
 * into the code.
 */
public final class G1Constants {
    /**
     * All fields are final and set only by the constructor, so the folded values cannot change
     * once the singleton exists.
     */
    private final int cardQueueBufferOffset;
    private final int cardQueueIndexOffset;
    private final int cardSize;
    private final int cardTableShift;
    private final int dirtyCardValue;
    private final int javaThreadSize;
    private final int logOfHeapRegionGrainBytes;
    private final int satbQueueBufferOffset;
    private final int satbQueueIndexOffset;
    private final int satbQueueMarkingActiveOffset;
    private final int tlabEndOffset;
    private final int tlabTopOffset;
    private final int youngCardValue;

    /**
     * All thirteen parameters are ints taken by position, so the compiler cannot catch two swapped
     * arguments; callers must keep this order.
     */
    public G1Constants(int cardQueueBufferOffset, int cardQueueIndexOffset, int cardSize, int cardTableShift, int dirtyCardValue, int javaThreadSize, int logOfHeapRegionGrainBytes, int satbQueueBufferOffset, int satbQueueIndexOffset, int satbQueueMarkingActiveOffset, int tlabEndOffset, int tlabTopOffset, int youngCardValue) {
        this.cardQueueBufferOffset = cardQueueBufferOffset;
        this.cardQueueIndexOffset = cardQueueIndexOffset;
        this.cardSize = cardSize;
        this.cardTableShift = cardTableShift;
        this.dirtyCardValue = dirtyCardValue;
        this.javaThreadSize = javaThreadSize;
        this.logOfHeapRegionGrainBytes = logOfHeapRegionGrainBytes;
        this.satbQueueBufferOffset = satbQueueBufferOffset;
        this.satbQueueIndexOffset = satbQueueIndexOffset;
        this.satbQueueMarkingActiveOffset = satbQueueMarkingActiveOffset;
        this.tlabEndOffset = tlabEndOffset;
        this.tlabTopOffset = tlabTopOffset;
        this.youngCardValue = youngCardValue;
    }

    /**
     * Folding makes the singleton itself a build-time constant; ImageSingletons.lookup fails if no
     * G1Constants was added.
     */
    @Fold
    static G1Constants singleton() {
        return ImageSingletons.lookup(G1Constants.class);
    }

    /**
     * This accessor, like each one below, reads one field of the folded singleton, so in compiled
     * code it becomes a plain constant.
     */
    @Fold
    public static int cardQueueBufferOffset() {
        return singleton().cardQueueBufferOffset;
    }

    @Fold
    public static int cardQueueIndexOffset() {
        return singleton().cardQueueIndexOffset;
    }

    @Fold
    public static int cardSize() {
        return singleton().cardSize;
    }

    @Fold
    public static int cardTableShift() {
        return singleton().cardTableShift;
    }

    @Fold
    public static int dirtyCardValue() {
        return singleton().dirtyCardValue;
    }

    @Fold
    public static int javaThreadSize() {
        return singleton().javaThreadSize;
    }

    @Fold
    public static int logOfHeapRegionGrainBytes() {
        return singleton().logOfHeapRegionGrainBytes;
    }

    @Fold
    public static int satbQueueBufferOffset() {
        return singleton().satbQueueBufferOffset;
    }

    @Fold
    public static int satbQueueIndexOffset() {
        return singleton().satbQueueIndexOffset;
    }

    @Fold
    public static int satbQueueMarkingActiveOffset() {
        return singleton().satbQueueMarkingActiveOffset;
    }

    @Fold
    public static int tlabEndOffset() {
        return singleton().tlabEndOffset;
    }

    @Fold
    public static int tlabTopOffset() {
        return singleton().tlabTopOffset;
    }

    @Fold
    public static int youngCardValue() {
        return singleton().youngCardValue;
    }
}
