package com.oracle.svm.enterprise.core.aarch64;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * The layout of the data that the AArch64 interpreter stubs pass between compiled code and the
 * interpreter: one 8-byte slot for each argument register of the calling convention, then the
 * integer and floating-point return registers and the stack pointer.
 */
public final class AArch64InterpreterStubs {
    /** Each register is saved in one 8-byte slot. */
    static final int SLOT_SIZE = 8;

    /** Number of slots: 8 integer and 8 floating-point arguments, two returns and the stack pointer. */
    static final int SLOT_COUNT = 19;

    /**
     * Holds only constants and folded offsets, so it is never instantiated.
     */
    private AArch64InterpreterStubs() {
    }

    @Fold
    public static int offsetAbiGpArg0() {
        // Each offset is its slot index times 8: integer arguments at 0 to 56, floating-point
        // arguments at 64 to 120.
        return 0 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg1() {
        return 1 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg2() {
        return 2 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg3() {
        return 3 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg4() {
        return 4 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg5() {
        return 5 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg6() {
        return 6 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGpArg7() {
        return 7 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg0() {
        return 8 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg1() {
        return 9 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg2() {
        return 10 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg3() {
        return 11 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg4() {
        return 12 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg5() {
        return 13 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg6() {
        return 14 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg7() {
        return 15 * SLOT_SIZE;
    }

    /**
     * Returns follow the 16 argument slots: 16 * 8 = 128 here, and 136 for the floating-point
     * return.
     */
    @Fold
    public static int offsetAbiGpRet() {
        return 16 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpRet() {
        return 17 * SLOT_SIZE;
    }

    /**
     * Last slot, at 18 * 8 = 144; its index must stay below SLOT_COUNT so that it lies inside the
     * allocated data.
     */
    @Fold
    public static int offsetAbiSpReg() {
        return 18 * SLOT_SIZE;
    }

    /** Describes the stub data of one image: its size is what a stub allocates. */
    public static final class InterpreterStubsHelper {
        public int allocateStubDataSize() {
            // 19 * 8 = 152 bytes. Adding a slot means raising SLOT_COUNT too, or the last offset
            // falls outside the allocation.
            return SLOT_COUNT * SLOT_SIZE;
        }
    }
}
