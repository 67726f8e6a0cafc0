/*
 * Emits an inline AMD64 array copy as one LIR instruction, working on raw addresses in rdi
 * (source) and rsi (destination) and an element count in rdx. create moves the operands into those
 * fixed registers and picks an AVX level from the requested feature or the target's features.
 * emitCode then picks a variant by element size (1, 2, 4 or 8 bytes) and by whether the ranges are
 * declared disjoint. Forward variants turn the count into a qword count, run a block loop and a
 * single-qword loop over a negative index, then copy the sub-qword tail. Backward variants first
 * test whether the destination starts inside the source range, use the forward variant if not, and
 * otherwise copy from the end downward.
 */
package com.oracle.svm.enterprise.core.amd64;

import static jdk.vm.ci.amd64.AMD64.rax;
import static jdk.vm.ci.amd64.AMD64.rcx;
import static jdk.vm.ci.amd64.AMD64.rdi;
import static jdk.vm.ci.amd64.AMD64.rdx;
import static jdk.vm.ci.amd64.AMD64.rsi;
import static jdk.vm.ci.amd64.AMD64.xmm0;
import static jdk.vm.ci.amd64.AMD64.xmm1;
import static jdk.vm.ci.amd64.AMD64.xmm2;
import static jdk.vm.ci.amd64.AMD64.xmm3;
import static jdk.graal.compiler.lir.LIRInstruction.OperandFlag.REG;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64Assembler;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;

/**
 * Inline array copy. The source address is passed in rdi, the destination address in rsi and the
 * element count in rdx.
 */
public class VectorCompareEmitter extends AMD64LIRInstruction {
    /**
     * Descriptor the LIR framework uses to find this instruction's operand fields; it is passed to
     * the superclass constructor.
     */
    public static final LIRInstructionClass<VectorCompareEmitter> TYPE = LIRInstructionClass.create(VectorCompareEmitter.class);
    /**
     * Element size in bytes; emitCode accepts 1, 2, 4 or 8, and the overlap assertion also uses it
     * as the address stride.
     */
    private final int elementBytes;
    /**
     * When true, emitCode emits only a forward copy, with an optional overlap trap; when false, it
     * emits a backward copy guarded by a runtime overlap test.
     */
    final boolean disjoint;

    /**
     * create fixes these to rdi, rsi and rdx; the emit methods name those registers directly
     * rather than reading these fields.
     */
    @Use(REG) Value source;
    @Use(REG) Value destination;
    @Use(REG) Value count;
    /**
     * Lists every register the emitted code overwrites, so the register allocator keeps no live
     * values in them across this instruction.
     */
    @Temp(REG) Value[] temps;

    /**
     * True selects the vector block loop; false selects a four-qword general-register block loop.
     */
    private final boolean unalignedAccess;
    // 0: SSE only, 1: AVX, 2: AVX2
    private final int avxLevel;

    /**
     * Records the configuration and builds the temp list; the operand values must already sit in
     * rdi, rsi and rdx, as create arranges.
     */
    VectorCompareEmitter(boolean disjoint, int elementBytes, boolean unalignedAccess, int avxLevel,
                    Value source, Value destination, Value count) {
        super(TYPE);

        this.disjoint = disjoint;
        this.source = source;
        this.destination = destination;
        this.count = count;
        this.unalignedAccess = unalignedAccess;
        this.avxLevel = avxLevel;
        this.elementBytes = elementBytes;

        // rax carries each copied element, rcx keeps the original count (or the destination end
        // pointer in the long copy), and rdi, rsi and rdx are advanced or counted down, so all
        // five are clobbered.
        Register[] gprTemps = {rax, rcx, rdi, rsi, rdx};
        Register[] xmmTemps;
        // The AVX block loops use only xmm0 and xmm1 with 32-byte moves; the SSE loops need four
        // 16-byte registers to move 8 qwords per iteration.
        if (avxLevel >= 1) {
            xmmTemps = new Register[]{xmm0, xmm1};
        } else {
            xmmTemps = new Register[]{xmm0, xmm1, xmm2, xmm3};
        }
        // The array holds five qword GPR temps followed by two or four vector temps, giving 7 or 9
        // entries.
        temps = new Value[gprTemps.length + xmmTemps.length];
        for (int i = 0; i < gprTemps.length; i++) {
            temps[i] = gprTemps[i].asValue(LIRKind.value(AMD64Kind.QWORD));
        }
        for (int i = 0; i < xmmTemps.length; i++) {
            // Vector temps are declared 256 bits wide when AVX is in use, matching the 32-byte
            // vmovdqu block moves, and 128 bits otherwise.
            temps[i + gprTemps.length] = xmmTemps[i].asValue(LIRKind.value(avxLevel >= 1 ? AMD64Kind.V256_BYTE : AMD64Kind.V128_BYTE));
        }
    }

    /**
     * Builds the instruction: pins the three operands to the fixed registers the emitted code
     * expects and derives the CPU-dependent options.
     */
    public static AMD64LIRInstruction create(boolean disjoint, int elementBytes, LIRGeneratorTool tool, Value source, Value destination, Value count, AMD64.CPUFeature feature) {
        // Each operand keeps its value kind; only its location changes to the fixed register.
        RegisterValue allocatedSource = rdi.asValue(source.getValueKind());
        RegisterValue allocatedDestination = rsi.asValue(destination.getValueKind());
        RegisterValue allocatedCount = rdx.asValue(count.getValueKind());
        // These moves are emitted ahead of the instruction, so the copy code works on the register
        // copies in rdi, rsi and rdx.
        tool.emitMove(allocatedSource, source);
        tool.emitMove(allocatedDestination, destination);
        tool.emitMove(allocatedCount, count);

        // Vector block loops are used only when unaligned access is supported; the AVX level then
        // picks 16-byte or 32-byte moves.
        AMD64 arch = (AMD64) tool.target().arch;
        boolean unalignedAccess = arch.supportsUnalignedMemoryAccess();
        int avxLevel = 0;
        // A requested feature wins even if the target does not report it. AVX2 is checked before
        // AVX, so with both present the level is 2. Levels 2 and 1 produce the same code here,
        // because the emitters only test for level 0.
        if (feature == AMD64.CPUFeature.AVX2 || arch.getFeatures().contains(AMD64.CPUFeature.AVX2)) {
            avxLevel = 2;
        } else if (feature == AMD64.CPUFeature.AVX || arch.getFeatures().contains(AMD64.CPUFeature.AVX)) {
            avxLevel = 1;
        }

        // The instruction receives the fixed-register values, not the caller's original operands.
        return new VectorCompareEmitter(disjoint, elementBytes, unalignedAccess, avxLevel, allocatedSource, allocatedDestination, allocatedCount);
    }

    /**
     * Copies qwords with ascending index; countReg holds a negative qword index that runs up to
     * zero. Leftover qwords are handed to the single-qword loop at qwordLoop.
     */
    void emitForwardBlockCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, Register srcReg, Register dstReg, Register countReg, Register tempReg, Label entryPoint, Label qwordLoop) {
        // simdLoop is the block loop head; entryPoint is bound inside this method but is the
        // target the caller jumps to first.
        Label simdLoop = new Label();
        Label entry = entryPoint;
        // Aligns the loop start to twice the word size, which is 16 bytes on AMD64.
        masm.align(crb.target.wordSize * 2);
        if (unalignedAccess) {
            Label avxEntry = new Label();
            masm.bind(simdLoop);

            // 8 qwords per iteration
            if (avxLevel == 0) {
                // The caller sets srcReg to start + n*8 - 8 and countReg to -n, so srcReg +
                // countReg*8 + 8 addresses qword n+countReg. Each movdqu moves 16 bytes, so
                // displacements -56 to -8 cover the 8 qwords just below that index after the add
                // at entry.
                masm.movdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 7));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 7), xmm0);
                masm.movdqu(xmm1, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 5));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 5), xmm1);
                masm.movdqu(xmm2, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 3));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 3), xmm2);
                masm.movdqu(xmm3, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 1));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 1), xmm3);
            } else {
                // Each vmovdqu moves 32 bytes, so two pairs cover the same 8 qwords.
                masm.vmovdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 7));
                masm.vmovdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 7), xmm0);
                masm.vmovdqu(xmm1, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 3));
                masm.vmovdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 3), xmm1);
            }
            // Control first arrives here from the caller's jump, so the count is updated before
            // any block is copied; a count that cannot cover 8 qwords never reaches the body.
            masm.bind(entry);
            // After this add, the block body copies the 8 qwords just below index n+countReg. The
            // loop repeats while the new count is still at most zero, that is, while 8 whole
            // qwords remain. Example with n = 13: -13 becomes -5 and qwords 0..7 are copied, then
            // -5 becomes 3 and the loop exits.
            masm.addq(countReg, 8);
            masm.jcc(AMD64Assembler.ConditionFlag.LessEqual, simdLoop);

            // one more block of 4 qwords if that many remain
            masm.subq(countReg, 4);
            // countReg now equals the last in-loop count plus 4. If that is above zero, fewer than
            // 4 qwords remain and the 4-qword block is skipped. For n = 13: 3 - 4 = -1, so qwords
            // 8..11 are copied below.
            masm.jccb(AMD64Assembler.ConditionFlag.Greater, avxEntry);
            if (avxLevel == 0) {
                masm.movdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 3));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 3), xmm0);
                masm.movdqu(xmm1, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 1));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 1), xmm1);
            } else {
                // One 32-byte move covers the same 4 qwords that the two SSE moves do.
                masm.vmovdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 3));
                masm.vmovdqu(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 3), xmm0);
            }
            // After this add, the copying path holds the last in-loop count plus 8 and the
            // skipping path that count plus 4. The subtraction after the branch brings both to the
            // next uncopied qword minus n.
            masm.addq(countReg, 4);
            masm.bind(avxEntry);
        } else {
            masm.bind(simdLoop);
            // Without unaligned vector access, four general-register moves per iteration copy the
            // 4 qwords at displacements -24..0. They again end just below index n+countReg after
            // the add at entry.
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 3));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 3), tempReg);
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 2));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 2), tempReg);
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 1));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 1), tempReg);
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, -8 * 0));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, -8 * 0), tempReg);

            // Entry adds 4 first; the loop runs while at least 4 qwords remain, that is, while the
            // new count is at most zero.
            masm.bind(entry);
            masm.addq(countReg, 4);
            masm.jcc(AMD64Assembler.ConditionFlag.LessEqual, simdLoop);
        }

        // Undo the last step; remaining qwords go through the single-qword loop
        masm.subq(countReg, 4);
        // countReg is now the next uncopied qword minus n, so a negative value means that many
        // qwords are left for the single-qword loop, and zero falls through. For n = 13 it is -1,
        // so qword 12 goes to the loop.
        masm.jcc(AMD64Assembler.ConditionFlag.Less, qwordLoop);
    }

    /**
     * Copies qwords with descending index; countReg holds the qword count. Leftover qwords are
     * handed to the single-qword loop at qwordLoop.
     */
    void emitBackwardBlockCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, Register srcReg, Register dstReg, Register countReg, Register tempReg, Label entryPoint, Label qwordLoop) {
        Label simdLoop = new Label();
        Label entry = entryPoint;
        masm.align(crb.target.wordSize * 2);
        if (unalignedAccess) {
            Label avxEntry = new Label();
            masm.bind(simdLoop);

            // 8 qwords per iteration
            if (avxLevel == 0) {
                // Here countReg is the number of qwords still uncopied at the low end. After the
                // subtraction at entry, displacements 0..48 (plus 16 bytes) cover qwords
                // countReg..countReg+7, the top 8 of the remainder.
                masm.movdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 6));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 6), xmm0);
                masm.movdqu(xmm1, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 4));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 4), xmm1);
                masm.movdqu(xmm2, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 2));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 2), xmm2);
                masm.movdqu(xmm3, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 0));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 0), xmm3);
            } else {
                // Two 32-byte moves at displacements 0 and 32 cover the same 8 qwords.
                masm.vmovdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 4));
                masm.vmovdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 4), xmm0);
                masm.vmovdqu(xmm1, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 0));
                masm.vmovdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 0), xmm1);
            }
            // Reached first through the caller's jump, so the count is reduced before any block is
            // copied.
            masm.bind(entry);
            // The loop repeats while the result is at least zero, that is, while 8 qwords remain.
            // Example with 13 qwords: 13 becomes 5 and qwords 5..12 are copied, then 5 becomes -3
            // and the loop exits.
            masm.subq(countReg, 8);
            masm.jcc(AMD64Assembler.ConditionFlag.GreaterEqual, simdLoop);

            // one more block of 4 qwords if that many remain
            masm.addq(countReg, 4);
            // Adding 4 gives the last remainder minus 4; a negative value means fewer than 4
            // qwords remain. For 13 qwords: -3 + 4 = 1, so qwords 1..4 are copied below.
            masm.jccb(AMD64Assembler.ConditionFlag.Less, avxEntry);
            if (avxLevel == 0) {
                masm.movdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 2));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 2), xmm0);
                masm.movdqu(xmm1, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 0));
                masm.movdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 0), xmm1);
            } else {
                masm.vmovdqu(xmm0, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 0));
                masm.vmovdqu(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 0), xmm0);
            }
            // Both paths meet at avxEntry with a value that the addition below turns into the
            // number of qwords still uncopied.
            masm.subq(countReg, 4);
            masm.bind(avxEntry);
        } else {
            masm.bind(simdLoop);
            // General-register variant: after the subtraction at entry, it copies qwords
            // countReg..countReg+3, and the loop runs while 4 remain.
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 3));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 3), tempReg);
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 2));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 2), tempReg);
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 1));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 1), tempReg);
            masm.movq(tempReg, new AMD64Address(srcReg, countReg, Stride.S8, 8 * 0));
            masm.movq(new AMD64Address(dstReg, countReg, Stride.S8, 8 * 0), tempReg);

            masm.bind(entry);
            masm.subq(countReg, 4);
            masm.jcc(AMD64Assembler.ConditionFlag.GreaterEqual, simdLoop);
        }

        // Undo the last step; remaining qwords go through the single-qword loop
        masm.addq(countReg, 4);
        // A positive count sends the remaining low qwords to the single-qword loop, which copies
        // index count-1 downward; zero falls through. For 13 qwords one remains, so qword 0 is
        // copied there.
        masm.jcc(AMD64Assembler.ConditionFlag.Greater, qwordLoop);
    }

    /**
     * Splits the byte count into whole qwords and a 0-7 byte tail. It copies the qwords upward
     * through the shared block and single-qword loops, then the tail as 4-, 2- and 1-byte pieces
     * chosen by the low bits of the original count.
     */
    void emitForwardByteCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelTail03 = new Label();
        Label labelTail01 = new Label();
        Label labelTail0 = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rcx;
        Register from = input;
        Register to = output;

        masm.movq(temp, sizeTail); // Save the value
        // The low three bits stay in rcx for the tail tests.
        masm.shrq(sizeTail, 3); // qword count = byte_count / 8
        // Pointing 8 bytes below the end of the qword part lets the negative index with
        // displacement +8 reach qword 0 first and the last whole qword at index -1.
        masm.leaq(from, new AMD64Address(input, sizeTail, Stride.S8, -8)); // from + count*8 - 8
        masm.leaq(to, new AMD64Address(output, sizeTail, Stride.S8, -8)); // to + count*8 - 8
        // The count is negated so the loops count up to zero and can end on the zero flag of the
        // increment.
        masm.negq(sizeTail);

        // Jumps to the block loop's entry, which is emitted out of line further down. Control
        // comes back to simd only if whole qwords are left over; otherwise it jumps to labelTail0.
        masm.jmp(simdEntry);
        masm.bind(simd);
        masm.movq(rax, new AMD64Address(from, sizeTail, Stride.S8, 8));
        masm.movq(new AMD64Address(to, sizeTail, Stride.S8, 8), rax);
        masm.incrementq(sizeTail);
        // The loop ends when the index reaches zero; from + 8 then points at the first tail byte,
        // which the tail code reads through displacement 8.
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);

        // copy the remaining 4, 2 and 1 bytes
        masm.bind(labelTail0);
        // Example with 29 bytes: 3 qwords are copied, then 29 selects the 4-byte piece (bytes
        // 24..27) and the 1-byte piece (byte 28) but not the 2-byte piece.
        masm.testl(temp, 4);
        masm.jccb(AMD64Assembler.ConditionFlag.Zero, labelTail03);
        masm.movl(rax, new AMD64Address(from, 8));
        masm.movl(new AMD64Address(to, 8), rax);
        // Both pointers advance so that the next smaller piece again sits at displacement 8.
        masm.addq(from, 4);
        masm.addq(to, 4);

        masm.bind(labelTail03);
        masm.testl(temp, 2);
        masm.jccb(AMD64Assembler.ConditionFlag.Zero, labelTail01);
        masm.movw(rax, new AMD64Address(from, 8));
        masm.movw(new AMD64Address(to, 8), rax);
        masm.addq(from, 2);
        masm.addq(to, 2);

        masm.bind(labelTail01);
        masm.testl(temp, 1);
        masm.jccb(AMD64Assembler.ConditionFlag.Zero, labelEnd);
        masm.movb(rax, new AMD64Address(from, 8));
        masm.movb(new AMD64Address(to, 8), rax);
        // Skips over the out-of-line block loop that follows.
        masm.jmp(labelEnd);

        // out-of-line block copy, entered through simdEntry
        emitForwardBlockCopy(crb, masm, from, to, sizeTail, rax, simdEntry, simd);
        // The block loop falls through here only when no whole qwords remain, so the tail copy
        // comes next.
        masm.jmp(labelTail0);
        masm.bind(labelEnd);
    }

    /**
     * Handles byte ranges that may overlap. If the destination does not start inside the source
     * range, it runs the forward copy; otherwise it copies from the end downward, sub-qword tail
     * first.
     */
    void emitBackwardByteCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelNoOverlap = new Label();
        Label labelSkip01 = new Label();
        Label labelSkip02 = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rcx;

        // The check clobbers rax before any element is loaded into it.
        emitDisjointCheck(masm, labelNoOverlap, Stride.S1);

        masm.movq(temp, sizeTail); // Save the value
        masm.shrq(sizeTail, 3); // qword count = byte_count / 8

        // copy the trailing 1, 2 and 4 bytes from the end backwards
        masm.testl(temp, 1);
        masm.jcc(AMD64Assembler.ConditionFlag.Zero, labelSkip01);
        // Copies the last byte, at offset count-1; rcx is then lowered by one so that the 2-byte
        // piece below ends just before it.
        masm.movb(rax, new AMD64Address(input, temp, Stride.S1, -1));
        masm.movb(new AMD64Address(output, temp, Stride.S1, -1), rax);
        masm.decrementq(temp);

        masm.bind(labelSkip01);
        masm.testl(temp, 2);
        masm.jcc(AMD64Assembler.ConditionFlag.Zero, labelSkip02);
        // Copies the two bytes just below the odd byte; rcx is not lowered, because the next test
        // reads only its bit of value 4.
        masm.movw(rax, new AMD64Address(input, temp, Stride.S1, -2));
        masm.movw(new AMD64Address(output, temp, Stride.S1, -2), rax);

        masm.bind(labelSkip02);
        masm.testl(temp, 4);
        masm.jcc(AMD64Assembler.ConditionFlag.Zero, simdEntry);
        // The 4-byte piece always starts right after the whole qwords, at qword count * 8. Example
        // with 29 bytes: byte 28 is copied, the bit of value 2 in 28 is clear, then bytes 24..27
        // are copied from offset 24, and the three qwords follow from the top down.
        masm.movl(rax, new AMD64Address(input, sizeTail, Stride.S8));
        masm.movl(new AMD64Address(output, sizeTail, Stride.S8), rax);
        // Enters the block loop with rdx holding the qword count; leftover qwords return to simd.
        masm.jmp(simdEntry);

        masm.bind(simd);
        // Copies qword rdx-1 and counts down to zero.
        masm.movq(rax, new AMD64Address(input, sizeTail, Stride.S8, -8));
        masm.movq(new AMD64Address(output, sizeTail, Stride.S8, -8), rax);
        masm.decrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);
        // Reached when the single-qword loop finishes; the block loop emitted next is entered only
        // through simdEntry.
        masm.jmp(labelEnd);
        // The block loop falls through only when no qwords remain, hence the jump that follows.
        emitBackwardBlockCopy(crb, masm, input, output, sizeTail, rax, simdEntry, simd);
        masm.jmp(labelEnd);

        // ranges do not overlap harmfully: copy forwards
        masm.bind(labelNoOverlap);
        // The overlap check leaves rdi, rsi and rdx untouched, so the forward copy sees the
        // original operands.
        emitForwardByteCopy(crb, masm, aligned);

        masm.bind(labelEnd);
    }

    /**
     * Uses the same scheme as the forward byte copy with 2-byte elements: each whole qword holds 4
     * shorts, and the 0-3 leftover shorts are copied as a 4-byte piece and a 2-byte piece.
     */
    void emitForwardShortCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelTail02 = new Label();
        Label labelTail0 = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rcx;
        Register from = input;
        Register to = output;

        masm.movq(temp, sizeTail); // Save the value
        masm.shrq(sizeTail, 2); // qword count = short_count / 4
        masm.leaq(from, new AMD64Address(input, sizeTail, Stride.S8, -8)); // from + count*8 - 8
        masm.leaq(to, new AMD64Address(output, sizeTail, Stride.S8, -8)); // to + count*8 - 8
        masm.negq(sizeTail);

        masm.jmp(simdEntry);
        masm.bind(simd);
        masm.movq(rax, new AMD64Address(from, sizeTail, Stride.S8, 8));
        masm.movq(new AMD64Address(to, sizeTail, Stride.S8, 8), rax);
        masm.incrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);

        // copy the remaining 2 shorts and 1 short
        masm.bind(labelTail0);
        // The bit of value 2 in the short count means two shorts, that is 4 bytes, remain after
        // the qwords.
        masm.testl(temp, 2);
        masm.jccb(AMD64Assembler.ConditionFlag.Zero, labelTail02);
        masm.movl(rax, new AMD64Address(from, 8));
        masm.movl(new AMD64Address(to, 8), rax);
        masm.addq(from, 4);
        masm.addq(to, 4);

        masm.bind(labelTail02);
        // Example with 11 shorts: 2 qwords cover shorts 0..7, then 11 has the bits of value 2 and
        // 1 set, so shorts 8..9 and short 10 are copied.
        masm.testl(temp, 1);
        masm.jcc(AMD64Assembler.ConditionFlag.Zero, labelEnd);
        masm.movw(rax, new AMD64Address(from, 8));
        masm.movw(new AMD64Address(to, 8), rax);
        masm.jmp(labelEnd);

        // out-of-line block copy, entered through simdEntry
        emitForwardBlockCopy(crb, masm, from, to, sizeTail, rax, simdEntry, simd);
        masm.jmp(labelTail0);
        masm.bind(labelEnd);
    }

    /**
     * Backward short copy with the same structure as the byte version, handling 1 or 2 trailing
     * shorts.
     */
    void emitBackwardShortCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelNoOverlap = new Label();
        Label labelSkip02 = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rcx;

        // Stride S2 scales the count to bytes when computing the source end.
        emitDisjointCheck(masm, labelNoOverlap, Stride.S2);

        masm.movq(temp, sizeTail); // Save the value
        masm.shrq(sizeTail, 2); // qword count = short_count / 4

        // copy the trailing short and the trailing 2 shorts from the end backwards
        masm.testl(temp, 1);
        masm.jccb(AMD64Assembler.ConditionFlag.Zero, labelSkip02);
        // Copies the last short, at byte offset 2*count-2; rcx is not lowered, because only its
        // bit of value 2 is tested next.
        masm.movw(rax, new AMD64Address(input, temp, Stride.S2, -2));
        masm.movw(new AMD64Address(output, temp, Stride.S2, -2), rax);

        masm.bind(labelSkip02);
        masm.testl(temp, 2);
        masm.jcc(AMD64Assembler.ConditionFlag.Zero, simdEntry);
        // Two trailing shorts start right after the whole qwords, at byte qwordCount*8. Example
        // with 11 shorts: short 10 is copied, then shorts 8..9 from byte 16, then qwords 1 and 0.
        masm.movl(rax, new AMD64Address(input, sizeTail, Stride.S8));
        masm.movl(new AMD64Address(output, sizeTail, Stride.S8), rax);
        masm.jmp(simdEntry);

        masm.bind(simd);
        masm.movq(rax, new AMD64Address(input, sizeTail, Stride.S8, -8));
        masm.movq(new AMD64Address(output, sizeTail, Stride.S8, -8), rax);
        masm.decrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);
        masm.jmp(labelEnd);
        emitBackwardBlockCopy(crb, masm, input, output, sizeTail, rax, simdEntry, simd);
        masm.jmp(labelEnd);

        // ranges do not overlap harmfully: copy forwards
        masm.bind(labelNoOverlap);
        emitForwardShortCopy(crb, masm, aligned);

        masm.bind(labelEnd);
    }

    /**
     * Each whole qword carries two ints; an odd count leaves one int for the tail.
     */
    void emitForwardIntCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isObjectCopy) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelTail0 = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rcx;
        Register from = input;
        Register to = output;

        masm.movq(temp, sizeTail); // Save the value
        masm.shrq(sizeTail, 1); // qword count = int_count / 2
        masm.leaq(from, new AMD64Address(input, sizeTail, Stride.S8, -8)); // from + count*8 - 8
        masm.leaq(to, new AMD64Address(output, sizeTail, Stride.S8, -8)); // to + count*8 - 8
        masm.negq(sizeTail);

        masm.jmp(simdEntry);
        masm.bind(simd);
        masm.movq(rax, new AMD64Address(from, sizeTail, Stride.S8, 8));
        masm.movq(new AMD64Address(to, sizeTail, Stride.S8, 8), rax);
        masm.incrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);

        // copy the remaining int
        masm.bind(labelTail0);
        // Example with 7 ints: 3 qwords cover ints 0..5, and the odd bit selects int 6 at from +
        // 8.
        masm.testl(temp, 1);
        masm.jccb(AMD64Assembler.ConditionFlag.Zero, labelEnd);
        masm.movl(rax, new AMD64Address(from, 8));
        masm.movl(new AMD64Address(to, 8), rax);
        masm.jmp(labelEnd);

        // out-of-line block copy, entered through simdEntry
        emitForwardBlockCopy(crb, masm, from, to, sizeTail, rax, simdEntry, simd);
        masm.jmp(labelTail0);
        masm.bind(labelEnd);
    }

    /**
     * Copies the odd last int first, then the qwords from the top down; non-overlapping cases go
     * to the forward copy.
     */
    void emitBackwardIntCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isObjectCopy) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelNoOverlap = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rcx;

        emitDisjointCheck(masm, labelNoOverlap, Stride.S4);

        masm.movq(temp, sizeTail); // Save the value
        masm.shrq(sizeTail, 1); // qword count = int_count / 2

        // copy the trailing int from the end
        masm.testl(temp, 1);
        masm.jcc(AMD64Assembler.ConditionFlag.Zero, simdEntry);
        // The last int is at byte offset 4*count-4; the qwords end exactly below it, since the
        // qword count is count/2.
        masm.movl(rax, new AMD64Address(input, temp, Stride.S4, -4));
        masm.movl(new AMD64Address(output, temp, Stride.S4, -4), rax);
        masm.jmp(simdEntry);

        masm.bind(simd);
        masm.movq(rax, new AMD64Address(input, sizeTail, Stride.S8, -8));
        masm.movq(new AMD64Address(output, sizeTail, Stride.S8, -8), rax);
        masm.decrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);
        masm.jmp(labelEnd);
        emitBackwardBlockCopy(crb, masm, input, output, sizeTail, rax, simdEntry, simd);
        masm.jmp(labelEnd);

        // ranges do not overlap harmfully: copy forwards
        masm.bind(labelNoOverlap);
        emitForwardIntCopy(crb, masm, aligned, isObjectCopy);

        masm.bind(labelEnd);

    }

    /**
     * The count is already a qword count, so there is no shift and no tail; rcx, not rsi, carries
     * the adjusted destination.
     */
    void emitForwardLongCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isObjectCopy) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register from = input;
        Register to = rcx;

        // Uses the same end-minus-8 setup as the other forward copies; with a count of -n,
        // displacement 8 reaches element 0 first.
        masm.leaq(from, new AMD64Address(input, sizeTail, Stride.S8, -8)); // from + count*8 - 8
        masm.leaq(to, new AMD64Address(output, sizeTail, Stride.S8, -8)); // to + count*8 - 8
        masm.negq(sizeTail);

        masm.jmp(simdEntry);
        masm.bind(simd);
        masm.movq(rax, new AMD64Address(from, sizeTail, Stride.S8, 8));
        masm.movq(new AMD64Address(to, sizeTail, Stride.S8, 8), rax);
        masm.incrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);
        // The loop has finished the whole count; this jump skips the out-of-line block loop.
        masm.jmp(labelEnd);

        // out-of-line block copy, entered through simdEntry
        emitForwardBlockCopy(crb, masm, from, to, sizeTail, rax, simdEntry, simd);
        masm.bind(labelEnd);
    }

    /**
     * There is no tail here; rdx serves directly as the qword count for the block and single-qword
     * loops.
     */
    void emitBackwardLongCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isObjectCopy) {
        Label simd = new Label();
        Label simdEntry = new Label();
        masm.align(crb.target.wordSize * 2);

        Label labelEnd = new Label();
        Label labelNoOverlap = new Label();

        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;

        // Stride S8 makes the source end input + count*8.
        emitDisjointCheck(masm, labelNoOverlap, Stride.S8);

        // Goes straight to the block loop entry, and leftover qwords come back to simd. With a
        // count of zero the block loop falls through to the jump to labelEnd.
        masm.jmp(simdEntry);
        masm.bind(simd);
        masm.movq(rax, new AMD64Address(input, sizeTail, Stride.S8, -8));
        masm.movq(new AMD64Address(output, sizeTail, Stride.S8, -8), rax);
        masm.decrementq(sizeTail);
        masm.jcc(AMD64Assembler.ConditionFlag.NotZero, simd);
        masm.jmp(labelEnd);
        emitBackwardBlockCopy(crb, masm, input, output, sizeTail, rax, simdEntry, simd);
        masm.jmp(labelEnd);

        // ranges do not overlap harmfully: copy forwards
        masm.bind(labelNoOverlap);
        // Reached from the overlap check with rdi, rsi and rdx unchanged.
        emitForwardLongCopy(crb, masm, aligned, isObjectCopy);

        masm.bind(labelEnd);

    }

    /**
     * Jumps to noOverlap when a forward copy is safe, i.e. the destination starts at or below the
     * source or at or behind the end of the source range.
     */
    void emitDisjointCheck(AMD64MacroAssembler masm, Label noOverlap, Stride type) {
        // These are the same registers the copy variants use, and the check runs before any of
        // them is modified; only rax is clobbered.
        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rax;

        masm.cmpq(output, input);
        // temp = source end = rdi + rdx * element size; for example, 10 ints at source 1000 give
        // an end of 1040.
        masm.leaq(temp, new AMD64Address(input, sizeTail, type, 0));
        // lea does not change the flags, so this branch still tests the comparison of rsi with
        // rdi: a destination at or below the source (unsigned) goes forward.
        masm.jcc(AMD64Assembler.ConditionFlag.BelowEqual, noOverlap);
        masm.cmpq(output, temp);
        // A destination at or past the source end also goes forward. Falling through means the
        // destination starts strictly inside the source range; for example, source 1000 with 10
        // ints and destination 1020.
        masm.jcc(AMD64Assembler.ConditionFlag.AboveEqual, noOverlap);
    }

    /**
     * Debug check for the disjoint path: it traps if the destination starts above the source but
     * before the source end.
     */
    private void emitOverlapAssert(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        Label ok = new Label();
        Register input = rdi;
        Register output = rsi;
        Register sizeTail = rdx;
        Register temp = rax;

        // rax = source end, with elementBytes as the stride.
        masm.leaq(temp, new AMD64Address(input, sizeTail, Stride.fromInt(elementBytes), 0));
        masm.cmpq(input, output);
        // The comparison is unsigned: a destination at or below the source passes.
        masm.jcc(AMD64Assembler.ConditionFlag.AboveEqual, ok);
        masm.cmpq(temp, output);
        // A source end at or below the destination also passes.
        masm.jcc(AMD64Assembler.ConditionFlag.BelowEqual, ok);

        crb.blockComment("[UNEXPECTED RAW COPY OVERLAP]");
        // Execution that reaches this point ends in an illegal-instruction fault.
        masm.illegal();
        masm.bind(ok);
    }


    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        // aligned and isObjectCopy are always false here and are only passed on to the emitters.
        boolean aligned = false;
        boolean isObjectCopy = false;
        if (disjoint) {
            // The overlap trap is emitted only when detailed assertions are enabled in the
            // compilation options.
            if (Assertions.detailedAssertionsEnabled(crb.getOptions())) {
                emitOverlapAssert(crb, masm);
            }
            switch (elementBytes) {
                case 1:
                    emitForwardByteCopy(crb, masm, aligned);
                    break;
                case 2:
                    emitForwardShortCopy(crb, masm, aligned);
                    break;
                case 4:
                    emitForwardIntCopy(crb, masm, aligned, isObjectCopy);
                    break;
                case 8:
                    emitForwardLongCopy(crb, masm, aligned, isObjectCopy);
                    break;
                default:
                    GraalError.shouldNotReachHere("no arraycopy stub for " + elementBytes + " bytes, disjoint " + disjoint);
            }
        } else {
            // For ranges not declared disjoint, each backward emitter tests for overlap at run
            // time and uses the forward copy when the destination does not start inside the
            // source.
            switch (elementBytes) {
                case 1:
                    emitBackwardByteCopy(crb, masm, aligned);
                    break;
                case 2:
                    emitBackwardShortCopy(crb, masm, aligned);
                    break;
                case 4:
                    emitBackwardIntCopy(crb, masm, aligned, isObjectCopy);
                    break;
                case 8:
                    emitBackwardLongCopy(crb, masm, aligned, isObjectCopy);
                    break;
                default:
                    GraalError.shouldNotReachHere("no arraycopy stub for " + elementBytes + " bytes, disjoint " + disjoint);
            }
        }
    }
}
