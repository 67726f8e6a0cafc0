package com.oracle.debuginfo.writer;

import com.oracle.dwarf.frame.CallFrameProgram;

import java.nio.ByteOrder;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

/**
 * What the DWARF frame information of an architecture needs: the register numbers of the stack
 * pointer and of the return address, where the frame starts on entry to a method, and the size
 * that instruction addresses are a multiple of.
 */
public enum ArchitectureSupport {
    /** On entry the call has pushed the return address, just below the frame's start. */
    AMD64(7, 16, 8, 1),
    /** On entry the return address is in the link register. */
    AARCH64(31, 30, 0, 4);

    /** Offsets of saved registers are multiples of this factor. */
    public static final int DATA_ALIGNMENT = -8;

    public final int stackPointerRegister;
    public final int returnAddressRegister;
    /** The frame address on entry, as an offset from the stack pointer. */
    public final int entryFrameOffset;
    public final int codeAlignment;

    ArchitectureSupport(int stackPointerRegister, int returnAddressRegister, int entryFrameOffset, int codeAlignment) {
        this.stackPointerRegister = stackPointerRegister;
        this.returnAddressRegister = returnAddressRegister;
        this.entryFrameOffset = entryFrameOffset;
        this.codeAlignment = codeAlignment;
    }

    public static ArchitectureSupport forArchitecture(Architecture arch) {
        // Chosen by the JVMCI architecture class; any other architecture throws
        // IllegalArgumentException.
        if (arch instanceof AMD64) {
            return AMD64;
        } else if (arch instanceof AArch64) {
            return AARCH64;
        }
        throw new IllegalArgumentException("No debug info for the architecture " + arch.getName());
    }

    /** The rules that hold on entry to every method: where the frame and the return address are. */
    public CallFrameProgram entryRules(ByteOrder byteOrder) {
        CallFrameProgram program = new CallFrameProgram(byteOrder).defCfa(stackPointerRegister, entryFrameOffset);
        // AArch64 has entry offset 0: the return address stays in the link register, so no rule
        // for a saved slot is emitted.
        if (entryFrameOffset > 0) {
            // Factored offset: for AMD64 it is 8 / 8 = 1, and 1 × DATA_ALIGNMENT (-8) puts the
            // return address at CFA - 8.
            program.offsetExtendedSf(returnAddressRegister, entryFrameOffset / -DATA_ALIGNMENT);
        }
        return program;
    }
}
