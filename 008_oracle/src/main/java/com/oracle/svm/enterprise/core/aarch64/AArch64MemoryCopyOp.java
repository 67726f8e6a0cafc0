/*
 * Emits AArch64 machine code, as one LIR instruction, that copies count elements of elementBytes
 * bytes each from the source address to the target address. The create factory allocates the
 * register temps. emitCode then forms end pointers from the count and branches on the byte length
 * to one of several straight-line cases: up to 16 bytes in general-purpose registers, 17 to 128
 * bytes as a head block read from the start plus a tail block read from the end, and more than 128
 * bytes through the 64-byte loops in copyForwardLarge or copyBackwardLarge. Every path ends at one
 * shared done label. The emitted code only reads the input registers, so later checks can reread
 * count and the start pointers.
 */
package com.oracle.svm.enterprise.core.aarch64;

import static jdk.graal.compiler.asm.aarch64.AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.AddressingMode.IMMEDIATE_PRE_INDEXED;
import static jdk.graal.compiler.asm.aarch64.AArch64Address.AddressingMode.IMMEDIATE_SIGNED_UNSCALED;
import static jdk.graal.compiler.lir.LIRInstruction.OperandFlag.REG;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.aarch64.AArch64Address;
import jdk.graal.compiler.asm.aarch64.AArch64Assembler;
import jdk.graal.compiler.asm.aarch64.AArch64Assembler.ConditionFlag;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.aarch64.AArch64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;

public class AArch64MemoryCopyOp extends AArch64LIRInstruction {
    public static final LIRInstructionClass<AArch64MemoryCopyOp> TYPE = LIRInstructionClass.create(AArch64MemoryCopyOp.class);

    /**
     * Four general-purpose temps hold data and two hold the source and target end pointers. Eight
     * floating-point temps are needed because the 97 to 128 byte case keeps all 128 bytes in fp0
     * to fp7 at once.
     */
    static final int GP_TEMP_COUNT = 6;
    static final int FP_TEMP_COUNT = 8;

    /**
     * Size of one element in bytes. Byte thresholds are divided by it and the count is shifted by
     * its log2; the branches below handle 1, 2, 4 and 8.
     */
    final int elementBytes;
    /**
     * When true, copies above 128 bytes always run forward with no run-time direction test, and
     * with detailed assertions the code traps if the target starts strictly inside the source.
     * When false, the large path tests for overlap at run time.
     */
    final boolean checkOverlap;
    /**
     * Inputs stay alive for the whole instruction, so the allocator keeps them out of the temp
     * registers; count and the start pointers are read again after the temps have been
     * overwritten.
     */
    @Alive(REG) AllocatableValue source;
    @Alive(REG) AllocatableValue target;
    @Alive(REG) AllocatableValue count;
    /**
     * Temps may be clobbered freely; create makes fresh variables for each one, so no two
     * instructions share them.
     */
    @Temp(REG) AllocatableValue[] gpTemps;
    @Temp(REG) AllocatableValue[] fpTemps;

    AArch64MemoryCopyOp(boolean checkOverlap, int elementBytes, AllocatableValue source, AllocatableValue target, AllocatableValue count,
                    AllocatableValue[] gpTemps, AllocatableValue[] fpTemps) {
        super(TYPE);
        // emitCode indexes both arrays at fixed positions, so their lengths must match these
        // constants.
        assert gpTemps.length == GP_TEMP_COUNT;
        assert fpTemps.length == FP_TEMP_COUNT;
        this.elementBytes = elementBytes;
        this.checkOverlap = checkOverlap;
        this.source = source;
        this.target = target;
        this.count = count;
        this.gpTemps = gpTemps;
        this.fpTemps = fpTemps;
    }

    /**
     * Moves the operands into allocatable values and creates six QWORD and eight DOUBLE variables;
     * the register allocator assigns registers to all of them before emitCode runs.
     */
    public static AArch64LIRInstruction create(boolean checkOverlap, int elementBytes, LIRGeneratorTool tool, Value source, Value target, Value count) {
        AllocatableValue[] gpTemps = new AllocatableValue[GP_TEMP_COUNT];
        AllocatableValue[] fpTemps = new AllocatableValue[FP_TEMP_COUNT];
        for (int i = 0; i < GP_TEMP_COUNT; i++) {
            gpTemps[i] = tool.newVariable(LIRKind.value(AArch64Kind.QWORD));
        }
        for (int i = 0; i < FP_TEMP_COUNT; i++) {
            fpTemps[i] = tool.newVariable(LIRKind.value(AArch64Kind.DOUBLE));
        }
        return new AArch64MemoryCopyOp(checkOverlap, elementBytes, tool.asAllocatable(source), tool.asAllocatable(target), tool.asAllocatable(count), gpTemps, fpTemps);
    }

    /**
     * Dispatch is on the byte length, but each byte threshold is divided by elementBytes, so the
     * count is compared without scaling. All the comparisons are unsigned (HI, LS, LO).
     */
    public void emitCode(CompilationResultBuilder builder, AArch64MacroAssembler assembler) {
        Register src = ValueUtil.asRegister(source);
        Register dst = ValueUtil.asRegister(target);
        Register cnt = ValueUtil.asRegister(count);

        Register fp0 = ValueUtil.asRegister(fpTemps[0]);
        Register fp1 = ValueUtil.asRegister(fpTemps[1]);
        Register fp2 = ValueUtil.asRegister(fpTemps[2]);
        Register fp3 = ValueUtil.asRegister(fpTemps[3]);
        Register fp4 = ValueUtil.asRegister(fpTemps[4]);
        Register fp5 = ValueUtil.asRegister(fpTemps[5]);
        Register fp6 = ValueUtil.asRegister(fpTemps[6]);
        Register fp7 = ValueUtil.asRegister(fpTemps[7]);

        Register gp0 = ValueUtil.asRegister(gpTemps[0]);
        Register gp1 = ValueUtil.asRegister(gpTemps[1]);
        Register gp2 = ValueUtil.asRegister(gpTemps[2]);
        Register gp3 = ValueUtil.asRegister(gpTemps[3]);
        Register dstEnd = ValueUtil.asRegister(gpTemps[4]);
        Register srcEnd = ValueUtil.asRegister(gpTemps[5]);

        Label done = new Label();
        Label tailByte = new Label();
        Label tailWord = new Label();
        Label small = new Label();
        Label copy32 = new Label();
        Label copy64 = new Label();
        Label copy96 = new Label();
        Label large = new Label();

        // Example: elementBytes 4 gives a 32-bit transfer size and a log2 of 2, so the count is
        // shifted left by 2 to get bytes.
        int log2TransferSize = AArch64Assembler.getLog2TransferSize(elementBytes * Byte.SIZE);

        /*
         * Calculate the end pointers of the source and the destination from the count. Avoid
         * shifting the count if the element size is 1.
         */
        if (log2TransferSize != 0) {
            // gp0 holds the byte length only until the end pointers are formed, and later it is
            // reused for data. Example: 10 ints give gp0 = 40 and srcEnd = src + 40.
            assembler.lsl(64, gp0, cnt, log2TransferSize);
            assembler.add(64, srcEnd, src, gp0);
            assembler.add(64, dstEnd, dst, gp0);
        } else {
            assembler.add(64, srcEnd, src, cnt);
            assembler.add(64, dstEnd, dst, cnt);
        }

        // Emitted only with detailed assertions and only for the checkOverlap form, whose large
        // path copies forward unconditionally.
        if (Assertions.detailedAssertionsEnabled(builder.getOptions()) && checkOverlap) {
            assertNoOverlap(builder, assembler, src, srcEnd, dst);
        }

        // Large arrays start at 128 bytes
        assembler.compare(64, cnt, 128 / elementBytes);
        // Example for 2-byte elements: the threshold is 64, so 65 or more elements (130 bytes)
        // take the large path.
        assembler.branchConditionally(ConditionFlag.HI, large);

        // Up to 16 bytes are copied with general purpose registers
        assembler.compare(64, cnt, 16 / elementBytes);
        // Taken for 16 bytes or fewer, a count of zero included.
        assembler.branchConditionally(ConditionFlag.LS, small);

        // 17 to 128 bytes remain here: above 64 bytes go to copy64, 32 or fewer go to copy32, and
        // 33 to 64 fall through.
        assembler.compare(64, cnt, 64 / elementBytes);
        assembler.branchConditionally(ConditionFlag.HI, copy64);
        assembler.compare(64, cnt, 32 / elementBytes);
        assembler.branchConditionally(ConditionFlag.LS, copy32);

        // Copy 33 to 64 bytes using fp registers
        assembler.fldp(128, fp0, fp1, AArch64Address.createPairBaseRegisterOnlyAddress(128, src));
        // The second pair is read from 32 bytes before the end, so the two blocks overlap in the
        // middle; for example, 40 bytes are covered as bytes 0 to 31 and 8 to 39. Both loads come
        // before either store, so the result does not depend on source and target overlapping.
        assembler.fldp(128, fp2, fp3, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        assembler.fstp(128, fp0, fp1, AArch64Address.createPairBaseRegisterOnlyAddress(128, dst));
        assembler.fstp(128, fp2, fp3, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
        assembler.jmp(done);

        // Copy 17 to 32 bytes using gp registers
        assembler.align(16);
        // Same start-and-end scheme with two 16-byte general-purpose pairs; for example, 20 bytes
        // are copied as bytes 0 to 15 and 4 to 19.
        assembler.bind(copy32);
        assembler.ldp(64, gp0, gp1, AArch64Address.createPairBaseRegisterOnlyAddress(64, src));
        assembler.ldp(64, gp2, gp3, AArch64Address.createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -16));
        assembler.stp(64, gp0, gp1, AArch64Address.createPairBaseRegisterOnlyAddress(64, dst));
        assembler.stp(64, gp2, gp3, AArch64Address.createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -16));
        assembler.jmp(done);

        // Copy 65 to 128 bytes using fp registers
        assembler.align(16);
        assembler.bind(copy64);
        // The first 64 bytes are loaded before the 96-byte test, so copy64 and copy96 both store
        // fp0 to fp3 without reloading them.
        assembler.fldp(128, fp0, fp1, AArch64Address.createPairBaseRegisterOnlyAddress(128, src));
        assembler.fldp(128, fp2, fp3, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, src, 32));
        assembler.compare(64, cnt, 96 / elementBytes);
        assembler.branchConditionally(ConditionFlag.LS, copy96);

        // For 97 to 128 bytes, the last 64 bytes are read relative to srcEnd and overlap the first
        // 64 whenever fewer than 128 bytes are copied. All eight registers are loaded before any
        // store.
        assembler.fldp(128, fp4, fp5, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -64));
        assembler.fldp(128, fp6, fp7, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));

        assembler.fstp(128, fp0, fp1, AArch64Address.createPairBaseRegisterOnlyAddress(128, dst));
        assembler.fstp(128, fp2, fp3, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dst, 32));

        assembler.fstp(128, fp4, fp5, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -64));
        assembler.fstp(128, fp6, fp7, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
        assembler.jmp(done);

        assembler.align(16);
        // Reached for 65 to 96 bytes, with fp0 to fp3 already holding the first 64.
        assembler.bind(copy96);

        // Only 1- and 2-byte elements get the separate 16-byte tail; for wider elements the
        // 32-byte tail below covers all of 65 to 96 bytes.
        if (elementBytes < 4) {
            // At most 16 bytes remain after the first 64 bytes
            Label tail32 = new Label();
            // Threshold is 80 elements for bytes and 40 for chars; up to 80 bytes, the last 16
            // bytes reach the end because 64 + 16 = 80.
            assembler.compare(64, cnt, 80 / elementBytes);
            assembler.branchConditionally(ConditionFlag.HI, tail32);

            // The tail goes into general-purpose registers before the fp stores, so every load
            // still precedes every store.
            assembler.ldp(64, gp0, gp1, AArch64Address.createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -16));
            assembler.fstp(128, fp0, fp1, AArch64Address.createPairBaseRegisterOnlyAddress(128, dst));
            assembler.fstp(128, fp2, fp3, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dst, 32));
            assembler.stp(64, gp0, gp1, AArch64Address.createImmediateAddress(64, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -16));
            assembler.jmp(done);
            assembler.bind(tail32);
        }

        // The last 32 bytes overlap the first 64; for example, 90 bytes are covered as 0 to 63 and
        // 58 to 89.
        assembler.fldp(128, fp4, fp5, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        assembler.fstp(128, fp0, fp1, AArch64Address.createPairBaseRegisterOnlyAddress(128, dst));
        assembler.fstp(128, fp2, fp3, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dst, 32));
        assembler.fstp(128, fp4, fp5, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));

        assembler.jmp(done);

        assembler.align(16);
        assembler.bind(small);
        // Fewer than 8 bytes go to tailWord. With 8-byte elements the threshold is 1, so only a
        // count of zero branches there.
        assembler.compare(64, cnt, 8 / elementBytes);
        assembler.branchConditionally(ConditionFlag.LO, tailWord);

        // Copy 8 to 16 bytes
        assembler.ldr(64, gp0, AArch64Address.createBaseRegisterOnlyAddress(64, src));
        // 8 to 16 bytes as two possibly overlapping 8-byte words; for example, 12 bytes use 0 to 7
        // and 4 to 11.
        assembler.ldr(64, gp1, AArch64Address.createImmediateAddress(64, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -8));
        assembler.str(64, gp0, AArch64Address.createBaseRegisterOnlyAddress(64, dst));
        assembler.str(64, gp1, AArch64Address.createImmediateAddress(64, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -8));
        assembler.jmp(done);

        // Code for tailWord and tailByte is only emitted for element sizes that can leave fewer
        // than 8 or 4 bytes. Otherwise those labels are bound at done further down.
        if (elementBytes < 8) {
            assembler.align(16);
            assembler.bind(tailWord);
            // Bit (2 - log2) of the count is the 4s bit of the byte length; with fewer than 8
            // bytes, a clear bit means fewer than 4. For chars, counts 0 and 1 go to tailByte and
            // 2 or 3 copy 4 or 6 bytes. For ints, count 1 copies the same word twice.
            assembler.tbz(cnt, 2 - log2TransferSize, tailByte);

            // Copy 4 to 7 bytes
            assembler.ldr(32, gp0, AArch64Address.createBaseRegisterOnlyAddress(32, src));
            // 4 to 7 bytes as overlapping 4-byte words from both ends.
            assembler.ldr(32, gp1, AArch64Address.createImmediateAddress(32, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -4));
            assembler.str(32, gp0, AArch64Address.createBaseRegisterOnlyAddress(32, dst));
            assembler.str(32, gp1, AArch64Address.createImmediateAddress(32, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -4));
            assembler.jmp(done);

            if (elementBytes < 4) {
                assembler.align(16);
                assembler.bind(tailByte);
                // A zero count arrives here and copies nothing.
                assembler.cbz(32, cnt, done);

                // Copy 1 to 3 bytes
                if (elementBytes == 2) {
                    // With 2-byte elements only a count of 1 reaches here.
                    assembler.ldr(16, gp0, AArch64Address.createBaseRegisterOnlyAddress(16, src));
                    assembler.str(16, gp0, AArch64Address.createBaseRegisterOnlyAddress(16, dst));
                    assembler.jmp(done);
                } else {
                    // The last byte is loaded first, then bit 1 of the count decides whether a
                    // halfword from the start is copied. Count 1 copies only the byte at srcEnd -
                    // 1, which is src. Count 2 copies the halfword and rewrites byte 1. Count 3
                    // copies bytes 0 to 1 and then byte 2.
                    assert elementBytes == 1;
                    // copy byte at srcEnd - 1
                    assembler.ldr(8, gp0, AArch64Address.createImmediateAddress(8, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -1));
                    // branch over 2 byte copy if bit 1 is clear
                    Label tail2 = new Label();
                    assembler.tbz(cnt, 1, tail2);
                    assembler.ldr(16, gp1, AArch64Address.createBaseRegisterOnlyAddress(16, src));
                    assembler.str(16, gp1, AArch64Address.createBaseRegisterOnlyAddress(16, dst));
                    assembler.bind(tail2);
                    assembler.str(8, gp0, AArch64Address.createImmediateAddress(8, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -1));
                    assembler.jmp(done);
                }
            }
        }

        assembler.align(16);
        // More than 128 bytes; the four gp data temps and six of the fp temps go to the loop
        // helpers.
        assembler.bind(large);
        Register[] gpRegs = {gp0, gp1, gp2, gp3};
        Register[] fpRegs = {fp0, fp1, fp2, fp3, fp4, fp5};

        if (checkOverlap) {
            copyForwardLarge(assembler, src, srcEnd, dst, dstEnd, gpRegs, fpRegs);
        } else {
            Label backwards = new Label();
            // Both tests are unsigned. A target at or below src, or at or above srcEnd, takes the
            // label named backwards, which leads to copyForwardLarge. Only a target strictly
            // inside the source, above its start, falls through to the backward copy, because
            // copying forward there would overwrite source bytes before they are read.
            assembler.cmp(64, src, dst);
            assembler.branchConditionally(ConditionFlag.HS, backwards);
            assembler.cmp(64, srcEnd, dst);
            assembler.branchConditionally(ConditionFlag.LS, backwards);
            copyBackwardLarge(assembler, src, srcEnd, dst, dstEnd, gpRegs, fpRegs);
            assembler.jmp(done);

            assembler.bind(backwards);
            copyForwardLarge(assembler, src, srcEnd, dst, dstEnd, gpRegs, fpRegs);
        }

        assembler.align(16);

        // Bind the labels that are not used for this element size
        if (elementBytes >= 8) {
            // Every label a branch targets must be bound. For 8-byte elements, a zero count
            // reaches tailWord, and for 4-byte elements it reaches tailByte; binding both at done
            // makes those cases copy nothing.
            assembler.bind(tailWord);
        }
        if (elementBytes >= 4) {
            assembler.bind(tailByte);
        }
        assembler.bind(done);
    }

    /**
     * Copies more than 128 bytes from the start towards the end. Used when the target does not
     * begin inside the source.
     */
    private static void copyForwardLarge(AArch64MacroAssembler assembler, Register src, Register srcEnd, Register dst, Register dstEnd, Register[] gpTemps, Register[] fpTemps) {
        Register gpA = gpTemps[0];
        Register gpB = gpTemps[1];
        Register gpC = gpTemps[2];
        Register gpD = gpTemps[3];

        Register fA = fpTemps[0];
        Register fB = fpTemps[1];
        Register fC = fpTemps[2];
        Register fD = fpTemps[3];
        Register fE = fpTemps[4];
        Register fF = fpTemps[5];

        Label loop = new Label();
        Label tail = new Label();

        // gpD starts as the byte length. The first 16 bytes are loaded unaligned so that all later
        // source loads can use a 16-byte-aligned pointer.
        assembler.sub(64, gpD, dstEnd, dst);
        assembler.fldr(128, fD, AArch64Address.createBaseRegisterOnlyAddress(128, src));

        // gpA is the source misalignment and gpB the source rounded down to 16. gpC = dst - gpA
        // makes gpC + k the target of source address gpB + k, and adding gpA measures the length
        // from gpB. Example: a src ending in 0x4 with 200 bytes gives gpA = 4 and gpD = 204.
        assembler.and(64, gpA, src, 15);
        assembler.bic(64, gpB, src, 15);
        assembler.sub(64, gpC, dst, gpA);
        assembler.add(64, gpD, gpD, gpA);
        assembler.fldp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, 16));
        // The unaligned head store covers the bytes below gpB + 16. It must come before fD is
        // reloaded by the next pair load.
        assembler.fstr(128, fD, AArch64Address.createBaseRegisterOnlyAddress(128, dst));
        assembler.fldp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, 48));
        // 144 is 16 for the aligned start offset, 64 for the block already loaded and 64 for the
        // final block written from the end. In the example, 204 - 144 = 60, so the loop body runs
        // once.
        assembler.subs(64, gpD, gpD, 64 + 64 + 16);
        assembler.branchConditionally(ConditionFlag.LS, tail);

        // Software-pipelined: each pass stores the 64 bytes loaded earlier and loads the next 64,
        // so loads run one block ahead of stores.
        assembler.bind(loop);
        assembler.fstp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpC, 16));
        assembler.fldp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, 80));
        assembler.fstp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpC, 48));
        assembler.fldp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, 112));
        assembler.add(64, gpB, gpB, 64);
        assembler.add(64, gpC, gpC, 64);
        // HI after subs continues only if more than 64 bytes were left. In the example, 60 - 64
        // borrows and the loop ends.
        assembler.subs(64, gpD, gpD, 64);
        assembler.branchConditionally(ConditionFlag.HI, loop);

        assembler.bind(tail);
        // The last 64 bytes come from srcEnd and may overlap stored data. In the example, the
        // pending block covers gpB + 80 to 144 and the end block covers 140 to 204. fE and fF are
        // loaded before fA and fB are stored, so fA and fB can be reused.
        assembler.fldp(128, fE, fF, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -64));
        assembler.fstp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpC, 16));
        assembler.fldp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, srcEnd, -32));
        assembler.fstp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpC, 48));
        assembler.fstp(128, fE, fF, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -64));
        assembler.fstp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dstEnd, -32));
    }

    /**
     * Copies more than 128 bytes from the end towards the start. Used when the target begins
     * inside the source.
     */
    private static void copyBackwardLarge(AArch64MacroAssembler assembler, Register src, Register srcEnd, Register dst, Register dstEnd, Register[] gpTemps, Register[] fpTemps) {
        Register gpA = gpTemps[0];
        Register gpB = gpTemps[1];
        Register gpC = gpTemps[2];
        Register gpD = gpTemps[3];

        Register fA = fpTemps[0];
        Register fB = fpTemps[1];
        Register fC = fpTemps[2];
        Register fD = fpTemps[3];
        Register fE = fpTemps[4];
        Register fF = fpTemps[5];

        Label loop = new Label();
        Label tail = new Label();

        // Mirror of the forward copy: gpD is the byte length and the last 16 bytes are loaded
        // unaligned from srcEnd - 16.
        assembler.sub(64, gpD, dstEnd, dst);
        assembler.fldr(128, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, srcEnd, -16));

        assembler.and(64, gpA, srcEnd, 15);
        assembler.bic(64, gpB, srcEnd, 15);
        // gpA is srcEnd mod 16 and gpB is srcEnd rounded down to 16; subtracting gpA makes gpD the
        // length from src up to gpB.
        assembler.sub(64, gpD, gpD, gpA);

        assembler.fldp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, -32));
        // Stored between the two aligned pair loads below gpB, before fD is reloaded.
        assembler.fstr(128, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, dstEnd, -16));
        assembler.fldp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, -64));
        // gpC is the target address that matches gpB.
        assembler.sub(64, gpC, dstEnd, gpA);
        // 128 is the 64 bytes already loaded plus the 64 bytes the tail copies from src; if at
        // most 128 bytes lie below gpB, the loop is skipped.
        assembler.subs(64, gpD, gpD, 64 + 64);
        assembler.branchConditionally(ConditionFlag.LS, tail);

        // Stores the pending registers at descending addresses, then refills them from the next
        // lower block. The pre-indexed store moves gpC down by 64, and gpB is moved explicitly.
        assembler.bind(loop);
        assembler.fstr(128, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, gpC, -16));
        assembler.fstr(128, fA, AArch64Address.createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, gpC, -32));
        assembler.fldp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, -96));
        assembler.fstr(128, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_SIGNED_UNSCALED, gpC, -48));
        assembler.fstr(128, fC, AArch64Address.createImmediateAddress(128, IMMEDIATE_PRE_INDEXED, gpC, -64));
        assembler.fldp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpB, -128));
        assembler.sub(64, gpB, gpB, 64);
        assembler.subs(64, gpD, gpD, 64);
        assembler.branchConditionally(ConditionFlag.HI, loop);

        assembler.bind(tail);
        // Loads the first 64 source bytes, stores the two pending pairs below gpC, then writes
        // those first bytes at dst, possibly over blocks already written.
        assembler.fldp(128, fE, fF, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, src, 32));
        assembler.fstp(128, fA, fB, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpC, -32));
        assembler.fldp(128, fA, fB, AArch64Address.createPairBaseRegisterOnlyAddress(128, src));
        assembler.fstp(128, fC, fD, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, gpC, -64));
        assembler.fstp(128, fE, fF, AArch64Address.createImmediateAddress(128, IMMEDIATE_PAIR_SIGNED_SCALED, dst, 32));
        assembler.fstp(128, fA, fB, AArch64Address.createPairBaseRegisterOnlyAddress(128, dst));
    }

    /**
     * Emits a run-time check that traps with an illegal instruction, marked by a block comment,
     * when src < dst < srcEnd. Any other layout branches past the trap to ok.
     */
    private static void assertNoOverlap(CompilationResultBuilder builder, AArch64MacroAssembler assembler, Register src, Register srcEnd, Register dst) {
        Label ok = new Label();
        assembler.cmp(64, src, dst);
        assembler.branchConditionally(ConditionFlag.HS, ok);
        assembler.cmp(64, srcEnd, dst);
        assembler.branchConditionally(ConditionFlag.LS, ok);
        builder.blockComment("[UNEXPECTED RAW COPY OVERLAP]");
        assembler.illegal();
        assembler.bind(ok);
    }

}
