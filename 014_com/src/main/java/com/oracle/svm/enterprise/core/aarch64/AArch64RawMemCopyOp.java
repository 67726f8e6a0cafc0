/*
 * Emits AArch64 machine code for one LIR instruction that copies a run of fixed-size elements
 * between two addresses, choosing the strategy at run time from the byte count. create allocates
 * the scratch registers and builds the instruction. emitCode first derives end addresses, then
 * walks a ladder of byte-size thresholds down to straight-line copies that load one block from the
 * start and one from the end and store both, so overlapping stores cover every length in a range.
 * Copies above 128 bytes go to copyForwards or copyBackwards, which are pipelined 64-byte loops
 * over a 16-byte-aligned source; a non-disjoint copy picks the direction by comparing addresses.
 * With detailed assertions on, a disjoint copy first traps on overlap through validateDisjoint.
 */
package com.oracle.svm.enterprise.core.aarch64;

import static jdk.graal.compiler.asm.aarch64.AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.AddressingMode.IMMEDIATE_PRE_INDEXED;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.AddressingMode.IMMEDIATE_SIGNED_UNSCALED;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.createBaseRegisterOnlyAddress;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.createImmediateAddress;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.createPairBaseRegisterOnlyAddress;
import static jdk.graal.compiler.asm.aarch64.AArch64Assembler.getLog2TransferSize;
import static jdk.graal.compiler.debug.Assertions.detailedAssertionsEnabled;
import static jdk.vm.ci.code.ValueUtil.asRegister;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.aarch64.AArch64Assembler.ConditionFlag;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.aarch64.AArch64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

/**
 * Copies {@code length} elements of {@code elementByteSize} bytes each from {@code source} to
 * {@code target}.
 */
public class AArch64RawMemCopyOp extends AArch64LIRInstruction {

    public static final LIRInstructionClass<AArch64RawMemCopyOp> TYPE = LIRInstructionClass.create(AArch64RawMemCopyOp.class);

    /**
     * Four scratch general registers for the copy bodies, plus two that hold the source and
     * destination end addresses for the whole instruction.
     */
    static final int NUM_GP_TEMPS = 6;
    /**
     * All eight are used by the 65 to 128 byte path; the large-copy loops take the first six.
     */
    static final int NUM_FP_TEMPS = 8;

    /**
     * The byte thresholds in emitCode are divided by this value, so with 2-byte elements the
     * 128-byte limit becomes 64 elements.
     */
    final int elementByteSize;
    /**
     * When true, the large path always copies forwards with no direction check, and with detailed
     * assertions emitCode traps if the regions overlap.
     */
    final boolean disjoint;

    /**
     * Alive rather than plain inputs: these are read after temps have been written, so the
     * allocator must keep them out of the temp registers until the instruction ends.
     */
    @Alive({OperandFlag.REG}) AllocatableValue source;
    @Alive({OperandFlag.REG}) AllocatableValue target;
    /**
     * Counted in elements, not bytes; emitCode scales it by the element size.
     */
    @Alive({OperandFlag.REG}) AllocatableValue length;

    /**
     * Fresh variables made by create, one register each, freely clobbered by the emitted code.
     */
    @Temp({OperandFlag.REG}) AllocatableValue[] gpTemps;
    @Temp({OperandFlag.REG}) AllocatableValue[] fpTemps;

    AArch64RawMemCopyOp(boolean disjoint, int elementByteSize, AllocatableValue sourceReg, AllocatableValue targetReg, AllocatableValue lengthReg,
                    AllocatableValue[] gpTemps, AllocatableValue[] fpTemps) {
        super(TYPE);
        assert gpTemps.length == NUM_GP_TEMPS;
        assert fpTemps.length == NUM_FP_TEMPS;
        this.elementByteSize = elementByteSize;
        this.disjoint = disjoint;
        this.source = sourceReg;
        this.target = targetReg;
        this.length = lengthReg;
        this.gpTemps = gpTemps;
        this.fpTemps = fpTemps;
    }

    /**
     * Allocates NUM_GP_TEMPS 64-bit general variables and NUM_FP_TEMPS floating-point variables,
     * makes the three operands allocatable, and builds the instruction, so each call gets its own
     * temps that satisfy the constructor's asserts.
     */
    public static AArch64LIRInstruction create(boolean disjoint, int elementByteSize, LIRGeneratorTool gen, Value sourceReg, Value targetReg, Value lengthReg) {
        AllocatableValue[] gpTemps = new AllocatableValue[NUM_GP_TEMPS];
        AllocatableValue[] fpTemps = new AllocatableValue[NUM_FP_TEMPS];

        for (int i = 0; i < NUM_GP_TEMPS; i++) {
            gpTemps[i] = gen.newVariable(LIRKind.value(AArch64Kind.QWORD));
        }
        for (int i = 0; i < NUM_FP_TEMPS; i++) {
            fpTemps[i] = gen.newVariable(LIRKind.value(AArch64Kind.DOUBLE));
        }

        return new AArch64RawMemCopyOp(disjoint, elementByteSize, gen.asAllocatable(sourceReg), gen.asAllocatable(targetReg), gen.asAllocatable(lengthReg), gpTemps, fpTemps);
    }

    /**
     * Emits AArch64 code copying the memory at {@code source} to {@code target}.
     *
     * @param crb see {@link CompilationResultBuilder}
     * @param masm see {@link AArch64MacroAssembler}
     */
    @Override
    public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
        final Register srcStart = asRegister(source);
        final Register dstStart = asRegister(target);
        final Register elementCount = asRegister(length);

        final Register fpReg1 = asRegister(fpTemps[0]);
        final Register fpReg2 = asRegister(fpTemps[1]);
        final Register fpReg3 = asRegister(fpTemps[2]);
        final Register fpReg4 = asRegister(fpTemps[3]);
        final Register fpReg5 = asRegister(fpTemps[4]);
        final Register fpReg6 = asRegister(fpTemps[5]);
        final Register fpReg7 = asRegister(fpTemps[6]);
        final Register fpReg8 = asRegister(fpTemps[7]);
        final Register gpReg1 = asRegister(gpTemps[0]);
        final Register gpReg2 = asRegister(gpTemps[1]);
        final Register gpReg3 = asRegister(gpTemps[2]);
        final Register gpReg4 = asRegister(gpTemps[3]);

        // srcEnd and dstEnd point one past the last byte and stay fixed, so every short path can
        // reach its tail with a negative offset.
        final Register dstEnd = asRegister(gpTemps[4]);
        final Register srcEnd = asRegister(gpTemps[5]);

        final Label done = new Label();
        final Label copy0To3 = new Label();
        final Label copy0To7 = new Label();
        final Label copy0To16 = new Label();
        final Label copy17To32 = new Label();
        final Label copy65To96Continued = new Label();
        final Label copy65To128 = new Label();
        final Label copyBig = new Label();

        // getLog2TransferSize takes bits, so 4-byte elements give 32 bits and a result of 2; a
        // count of 10 then shifts to 40 bytes and srcEnd becomes srcStart + 40.
        int log2ElementByteSize = getLog2TransferSize(elementByteSize * Byte.SIZE);

        if (log2ElementByteSize != 0) { /** byte: skip unnecessary scaling */
            masm.lsl(64, gpReg1, elementCount, log2ElementByteSize);
            masm.add(64, srcEnd, srcStart, gpReg1);
            masm.add(64, dstEnd, dstStart, gpReg1);
        } else {
            masm.add(64, srcEnd, srcStart, elementCount);
            masm.add(64, dstEnd, dstStart, elementCount);
        }

        // Runs before any byte is moved, so an overlapping disjoint copy traps before memory
        // changes.
        if (detailedAssertionsEnabled(crb.getOptions()) && disjoint) {
            validateDisjoint(crb, masm, srcStart, srcEnd, dstStart);
        }

        /** >128 bytes: memcpy routine */
        masm.compare(64, elementCount, 128 / elementByteSize);
        // HI is unsigned and the limit is in elements: with 4-byte elements it is 32, so a count
        // of 33 (132 bytes) takes the big path.
        masm.branchConditionally(ConditionFlag.HI, copyBig);

        /** 0~16 bytes */
        masm.compare(64, elementCount, 16 / elementByteSize);
        // After ruling out above 128 and at most 16, the ladder tests above 64 and then at most
        // 32, so whatever falls through is 33 to 64 bytes.
        masm.branchConditionally(ConditionFlag.LS, copy0To16);

        masm.compare(64, elementCount, 64 / elementByteSize);
        masm.branchConditionally(ConditionFlag.HI, copy65To128);

        masm.compare(64, elementCount, 32 / elementByteSize);
        masm.branchConditionally(ConditionFlag.LS, copy17To32);

        // copy 33~64 bytes
        masm.fldp(128, fpReg1, fpReg2, createPairBaseRegisterOnlyAddress(128, srcStart));
        // The first and last 32 bytes overlap for any length under 64 and together cover the run;
        // 40 bytes loads 0..31 and 8..39. All loads finish before the first store, so overlapping
        // regions still copy correctly.
        masm.fldp(128, fpReg3, fpReg4, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        masm.fstp(128, fpReg1, fpReg2, createPairBaseRegisterOnlyAddress(128, dstStart));
        masm.fstp(128, fpReg3, fpReg4, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
        masm.jmp(done);

        // copy 17~32 bytes
        masm.align(16);
        masm.bind(copy17To32);
        // Same start-and-end scheme with two 64-bit general register pairs; 17 to 32 bytes always
        // fits in the first 16 plus the last 16.
        masm.ldp(64, gpReg1, gpReg2, createPairBaseRegisterOnlyAddress(64, srcStart));
        masm.ldp(64, gpReg3, gpReg4, createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -16));
        masm.stp(64, gpReg1, gpReg2, createPairBaseRegisterOnlyAddress(64, dstStart));
        masm.stp(64, gpReg3, gpReg4, createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -16));
        masm.jmp(done);

        // copy 65~128
        masm.align(16);
        masm.bind(copy65To128);
        // The first 64 bytes are loaded for both sub-ranges before deciding how much of the tail
        // to fetch.
        masm.fldp(128, fpReg1, fpReg2, createPairBaseRegisterOnlyAddress(128, srcStart));
        masm.fldp(128, fpReg3, fpReg4, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcStart, 32));

        masm.compare(64, elementCount, 96 / elementByteSize);
        masm.branchConditionally(ConditionFlag.LS, copy65To96Continued);

        // 97 to 128 bytes: the last 64 bytes overlap the first 64, and all loads come before any
        // store; 100 bytes writes 0..63 and then 36..99.
        masm.fldp(128, fpReg5, fpReg6, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -64));
        masm.fldp(128, fpReg7, fpReg8, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        masm.fstp(128, fpReg1, fpReg2, createPairBaseRegisterOnlyAddress(128, dstStart));
        masm.fstp(128, fpReg3, fpReg4, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstStart, 32));
        masm.fstp(128, fpReg5, fpReg6, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -64));
        masm.fstp(128, fpReg7, fpReg8, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
        masm.jmp(done);

        // copy 65~96 or 81~96 bytes
        masm.align(16);
        masm.bind(copy65To96Continued);
        // A 16-byte tail suffices only when at most 80 bytes remain in total; this extra split is
        // emitted only for element sizes below 4.
        if (elementByteSize < 4) {
            Label copy81To96 = new Label();
            masm.compare(64, elementCount, 80 / elementByteSize);
            masm.branchConditionally(ConditionFlag.HI, copy81To96);
            // 65~80 bytes
            masm.ldp(64, gpReg1, gpReg2, createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -16));
            masm.fstp(128, fpReg1, fpReg2, createPairBaseRegisterOnlyAddress(128, dstStart));
            masm.fstp(128, fpReg3, fpReg4, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstStart, 32));
            masm.stp(64, gpReg1, gpReg2, createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -16));
            masm.jmp(done);
            masm.bind(copy81To96);
        }

        // Reached for 81 to 96 bytes, or for 65 to 96 when elements are 4 bytes or wider; the last
        // 32 bytes plus the first 64 cover up to 96, so 90 bytes writes 0..63 and 58..89.
        masm.fldp(128, fpReg5, fpReg6, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        masm.fstp(128, fpReg1, fpReg2, createPairBaseRegisterOnlyAddress(128, dstStart));
        masm.fstp(128, fpReg3, fpReg4, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstStart, 32));
        masm.fstp(128, fpReg5, fpReg6, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
        masm.jmp(done);

        // copy 8~16 bytes
        masm.align(16);
        masm.bind(copy0To16);
        // Splits at 8 bytes; for 8-byte elements 8 / 8 is 1, so only an empty copy branches to
        // copy0To7, which is then bound at done.
        masm.compare(64, elementCount, 8 / elementByteSize);
        masm.branchConditionally(ConditionFlag.LO, copy0To7);
        // 8 to 16 bytes: two 8-byte words from the start and from the end minus 8, overlapping
        // when under 16; 12 bytes copies 0..7 and 4..11.
        masm.ldr(64, gpReg1, createBaseRegisterOnlyAddress(64, srcStart));
        masm.ldr(64, gpReg2, createImmediateAddress(64, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -8));
        masm.str(64, gpReg1, createBaseRegisterOnlyAddress(64, dstStart));
        masm.str(64, gpReg2, createImmediateAddress(64, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -8));
        masm.jmp(done);

        if (elementByteSize < 8) {
            // copy 4~7 bytes
            masm.align(16);
            masm.bind(copy0To7);

            // Bit 2 - log2ElementByteSize of the count is bit 2 of the byte count, which below 8
            // bytes is set exactly for 4 to 7 bytes. With 2-byte elements and a count of 3 (6
            // bytes) bit 1 is set, so 4-byte words at 0 and at 2 are copied.
            masm.tbz(elementCount, 2 - log2ElementByteSize, copy0To3);
            masm.ldr(32, gpReg1, createBaseRegisterOnlyAddress(32, srcStart));
            masm.ldr(32, gpReg2, createImmediateAddress(32, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -4));
            masm.str(32, gpReg1, createBaseRegisterOnlyAddress(32, dstStart));
            masm.str(32, gpReg2, createImmediateAddress(32, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -4));
            masm.jmp(done);

            if (elementByteSize < 4) {
                // copy 2~3 or 0~1 bytes
                masm.align(16);
                masm.bind(copy0To3);
                // Empty copies stop here; with 2-byte elements only a count of 1 remains, which is
                // a single halfword.
                masm.cbz(32, elementCount, done);

                if (elementByteSize == 2) {
                    masm.ldr(16, gpReg1, createBaseRegisterOnlyAddress(16, srcStart));
                    masm.str(16, gpReg1, createBaseRegisterOnlyAddress(16, dstStart));
                    masm.jmp(done);
                } else {
                    assert (elementByteSize == 1);
                    // One to three bytes: the last byte is loaded first, then bit 1 of the count
                    // selects a halfword from the start. Counts 1, 2 and 3 write byte 0, bytes
                    // 0..1 then 1, and bytes 0..1 then 2.
                    masm.ldr(8, gpReg1, createImmediateAddress(8, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -1));

                    Label copyOne = new Label();
                    masm.tbz(elementCount, 1, copyOne);
                    masm.ldr(16, gpReg2, createBaseRegisterOnlyAddress(16, srcStart));
                    masm.str(16, gpReg2, createBaseRegisterOnlyAddress(16, dstStart));

                    masm.bind(copyOne);
                    masm.str(8, gpReg1, createImmediateAddress(8, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -1));
                    masm.jmp(done);
                }
            }
        }

        masm.align(16);
        masm.bind(copyBig);
        // The loops get the four scratch general registers and six floating-point ones; srcEnd and
        // dstEnd stay in their own temps.
        Register[] gpRegs = {gpReg1, gpReg2, gpReg3, gpReg4};
        Register[] fpRegs = {fpReg1, fpReg2, fpReg3, fpReg4, fpReg5, fpReg6};

        if (disjoint) {
            copyForwards(masm, srcStart, srcEnd, dstStart, dstEnd, gpRegs, fpRegs);
        } else {
            Label doCopyForwards = new Label();
            // When forward copying we need to check whether the source and destination regions
            // overlap
            // and adjust accordingly.
            // if (d <= s) || (s + count <= d)
            masm.cmp(64, srcStart, dstStart);
            // Unsigned compares: only a destination strictly inside the source run, such as source
            // 1000 and destination 1064 for 200 bytes, reaches the backward copy, since forwards
            // it would overwrite source bytes before reading them.
            masm.branchConditionally(ConditionFlag.HS, doCopyForwards);
            masm.cmp(64, srcEnd, dstStart);
            masm.branchConditionally(ConditionFlag.LS, doCopyForwards);
            // Otherwise we need to copy backwards.
            copyBackwards(masm, srcStart, srcEnd, dstStart, dstEnd, gpRegs, fpRegs);
            // Skips the forward copy emitted right after the label.
            masm.jmp(done);

            masm.bind(doCopyForwards);
            copyForwards(masm, srcStart, srcEnd, dstStart, dstEnd, gpRegs, fpRegs);
        }

        // fall through
        masm.align(16);
        // Targets whose code was not emitted for this element size are bound at done; at those
        // sizes at most an empty copy jumps to them.
        if (elementByteSize >= 8) {
            masm.bind(copy0To7);
        }
        if (elementByteSize >= 4) {
            masm.bind(copy0To3);
        }

        masm.bind(done);
    }

    /**
     * Needs more than 128 bytes. Copies upwards in 64-byte steps from a 16-byte-aligned source
     * pointer, keeping one loaded block ahead of its store, and ends by writing the last 64 bytes
     * addressed from the ends, which may overlap bytes already written.
     */
    private static void copyForwards(AArch64MacroAssembler masm, Register srcStart, Register srcEnd, Register dstStart, Register dstEnd, Register[] gpRegs, Register[] fpRegs) {
        final Register tmp1 = gpRegs[0];
        final Register srcLoop = gpRegs[1];
        final Register dstLoop = gpRegs[2];
        // count ends up as the byte distance from dstLoop to dstEnd; srcLoop and dstLoop then
        // advance together.
        final Register count = gpRegs[3];

        final Register fpA = fpRegs[0];
        final Register fpB = fpRegs[1];
        final Register fpC = fpRegs[2];
        final Register fpD = fpRegs[3];
        final Register fpE = fpRegs[4];
        final Register fpF = fpRegs[5];

        Label loop64 = new Label();
        Label copy64FromEnd = new Label();

        // Here we know that the byte count is > 128.
        masm.sub(64, count, dstEnd, dstStart);
        // Load the first 16 bytes.
        masm.fldr(128, fpD, createBaseRegisterOnlyAddress(128, srcStart));

        // Align the source address to a multiple of 16.
        masm.and(64, tmp1, srcStart, 0xf);
        // Rounding srcLoop down by tmp1 and moving dstLoop back by the same tmp1 keeps them at
        // matching offsets; a source with low bits 5 gives tmp1 5 and count grows by 5. The first
        // 16 bytes, loaded unaligned into fpD, cover what the rounding skips.
        masm.bic(64, srcLoop, srcStart, 0xf);
        masm.sub(64, dstLoop, dstStart, tmp1);
        masm.add(64, count, count, tmp1);

        // Copy 64-byte chunks
        masm.fldp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, 16));
        // fpD is stored only after the next pair load is issued, then reused for the second pair.
        masm.fstr(128, fpD, createBaseRegisterOnlyAddress(128, dstStart));
        masm.fldp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, 48));
        // 144 is the first 16 bytes plus the pending 64-byte block plus the 64-byte tail. For 129
        // bytes from an aligned source, 129 - 144 borrows and LS is taken; the tail writes 16..79
        // and 65..128, which with the first 16 cover all 129.
        masm.subs(64, count, count, 16 + 128);
        masm.branchConditionally(ConditionFlag.LS, copy64FromEnd);
        // Each pass stores the block loaded in the previous pass and loads the one 64 bytes
        // further on; the loop repeats while the unsigned count stays above zero.
        masm.bind(loop64);
        masm.fstp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstLoop, 16));
        masm.fldp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, 80));
        masm.fstp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstLoop, 48));
        masm.fldp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, 112));
        masm.add(64, srcLoop, srcLoop, 64);
        masm.add(64, dstLoop, dstLoop, 64);
        masm.subs(64, count, count, 64);
        masm.branchConditionally(ConditionFlag.HI, loop64);

        // Write the last iteration and copy 64 bytes from the end.
        masm.bind(copy64FromEnd);
        // Tail loads from srcEnd are interleaved with the pending stores; the last 64 bytes are
        // written from dstEnd, overlapping the loop's output when the length is not a multiple of
        // 64.
        masm.fldp(128, fpE, fpF, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -64));
        masm.fstp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstLoop, 16));
        masm.fldp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        masm.fstp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstLoop, 48));
        masm.fstp(128, fpE, fpF, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -64));
        masm.fstp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
    }

    /**
     * Needs more than 128 bytes and a destination above an overlapping source. Walks downwards
     * from a 16-byte-aligned source end in 64-byte steps, loading each block before storing the
     * one above it, and ends by writing the first 64 bytes addressed from the starts.
     */
    private static void copyBackwards(AArch64MacroAssembler masm, Register srcStart, Register srcEnd, Register dstStart, Register dstEnd, Register[] gpRegs, Register[] fpRegs) {
        final Register tmp1 = gpRegs[0];
        final Register srcLoop = gpRegs[1];
        final Register dstLoop = gpRegs[2];
        final Register count = gpRegs[3];

        final Register fpA = fpRegs[0];
        final Register fpB = fpRegs[1];
        final Register fpC = fpRegs[2];
        final Register fpD = fpRegs[3];
        final Register fpE = fpRegs[4];
        final Register fpF = fpRegs[5];

        Label loop64Backwards = new Label();
        Label copy64FromStart = new Label();

        // Here we know that the destination is greater than the source, that the regions overlap,
        // and that the byte count is > 128.
        masm.sub(64, count, dstEnd, dstStart);
        // Load the last 16 bytes.
        masm.fldr(128, fpD, createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -16));

        // Align the source end address to a multiple of 16.
        masm.and(64, tmp1, srcEnd, 0xf);
        // srcLoop is srcEnd rounded down and dstLoop is later dstEnd less the same tmp1, so they
        // stay at matching offsets; the last 16 bytes, loaded unaligned into fpD, cover what lies
        // above srcLoop, and count shrinks by tmp1.
        masm.bic(64, srcLoop, srcEnd, 0xf);
        masm.sub(64, count, count, tmp1);

        // Copy 64-byte chunks
        masm.fldp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, -32));
        masm.fstr(128, fpD, createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -16));
        masm.fldp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, -64));
        masm.sub(64, dstLoop, dstEnd, tmp1);
        // Subtracts 128 for the block in flight and the 64-byte head; 129 bytes with an aligned
        // end leaves 1, above zero, so the loop runs once.
        masm.subs(64, count, count, 128);
        masm.branchConditionally(ConditionFlag.LS, copy64FromStart);

        masm.bind(loop64Backwards);
        masm.fstr(128, fpB, createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, dstLoop, -16));
        masm.fstr(128, fpA, createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, dstLoop, -32));
        masm.fldp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, -96));
        masm.fstr(128, fpD, createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, dstLoop, -48));
        // The pre-indexed store lowers dstLoop by 64 as it writes, while srcLoop is lowered by the
        // sub below; the four single stores write the previous block from the top down.
        masm.fstr(128, fpC, createImmediateAddress(128, IMMEDIATE_PRE_INDEXED, dstLoop, -64));
        masm.fldp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcLoop, -128));
        masm.sub(64, srcLoop, srcLoop, 64);
        masm.subs(64, count, count, 64);
        masm.branchConditionally(ConditionFlag.HI, loop64Backwards);

        // Write the last iteration and copy 64 bytes from the start.
        masm.bind(copy64FromStart);
        // The first 64 source bytes are loaded between the last pending stores and written from
        // dstStart last, overlapping the loop's output when needed.
        masm.fldp(128, fpE, fpF, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcStart, 32));
        masm.fstp(128, fpA, fpB, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstLoop, -32));
        masm.fldp(128, fpA, fpB, createPairBaseRegisterOnlyAddress(128, srcStart));
        masm.fstp(128, fpC, fpD, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstLoop, -64));
        masm.fstp(128, fpE, fpF, createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstStart, 32));
        masm.fstp(128, fpA, fpB, createPairBaseRegisterOnlyAddress(128, dstStart));
    }

    /**
     * Emits the same address test the non-disjoint path uses to pick a direction; when it fails at
     * run time, execution hits an illegal instruction, marked by a block comment, instead of
     * copying.
     */
    private static void validateDisjoint(CompilationResultBuilder crb, AArch64MacroAssembler masm, Register srcStart, Register srcEnd, Register dstStart) {
        Label assumptionsValidated = new Label();
        masm.cmp(64, srcStart, dstStart);
        masm.branchConditionally(ConditionFlag.HS, assumptionsValidated);
        masm.cmp(64, srcEnd, dstStart);
        masm.branchConditionally(ConditionFlag.LS, assumptionsValidated);
        // check failed
        crb.blockComment("[UNEXPECTED RAW COPY OVERLAP]");
        masm.illegal();
        masm.bind(assumptionsValidated);
    }

}
