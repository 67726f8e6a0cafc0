package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * The layout of the data that the AMD64 interpreter stubs pass between compiled code and the
 * interpreter: one 8-byte slot for each argument register of the calling convention, then the
 * integer and floating-point return registers and the stack pointer.
 */
public final class AMD64InterpreterStubs {
    /** Each register is saved in one 8-byte slot. */
    static final int SLOT_SIZE = 8;

    /** Number of slots: 6 integer and 8 floating-point arguments, two returns and the stack pointer. */
    static final int SLOT_COUNT = 17;

    /**
     * Holds only constants and folded offsets, so it is never instantiated.
     */
    private AMD64InterpreterStubs() {
    }

    @Fold
    public static int offsetAbiGp0() {
        return 0 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGp1() {
        return 1 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGp2() {
        return 2 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGp3() {
        return 3 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGp4() {
        return 4 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiGp5() {
        return 5 * SLOT_SIZE;
    }

    /**
     * Floating-point arguments start right after the six integer ones, at 6 * 8 = 48, and end at
     * 104.
     */
    @Fold
    public static int offsetAbiFpArg0() {
        return 6 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg1() {
        return 7 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg2() {
        return 8 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg3() {
        return 9 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg4() {
        return 10 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg5() {
        return 11 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg6() {
        return 12 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpArg7() {
        return 13 * SLOT_SIZE;
    }

    /**
     * Returns follow the 14 argument slots: 14 * 8 = 112 here, and 120 for the floating-point
     * return.
     */
    @Fold
    public static int offsetAbiGpRet() {
        return 14 * SLOT_SIZE;
    }

    @Fold
    public static int offsetAbiFpRet() {
        return 15 * SLOT_SIZE;
    }

    /**
     * Last slot, at 16 * 8 = 128; SLOT_COUNT must stay one above its index.
     */
    @Fold
    public static int offsetAbiSpReg() {
        return 16 * SLOT_SIZE;
    }

    /** Describes the stub data of one image: its size is what a stub allocates. */
    public static final class InterpreterStubData {
        public int allocateStubDataSize() {
            // 17 * 8 = 136 bytes. Only six integer argument slots come first here, so these
            // offsets differ from the AArch64 ones after slot 5.
            return SLOT_COUNT * SLOT_SIZE;
        }
    }
}
