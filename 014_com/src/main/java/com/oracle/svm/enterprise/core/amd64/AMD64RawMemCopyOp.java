/*
 * Emits AMD64 code that copies a count of 1-, 2-, 4- or 8-byte elements from the address in rdi to
 * the address in rsi, as one LIR instruction. create moves the three operands into rdi, rsi and
 * rdx and picks the vector mode from the target CPU. emitCode then picks one generator by element
 * size and by whether overlap must be handled. Each generator splits the count into qwords plus a
 * smaller tail and hands the bulk to copyBytesForward or copyBytesBackward, which copy 64- or
 * 32-byte blocks and jump back into the caller's 8-byte loop for 1 to 3 leftover qwords. Conjoint
 * generators call arrayOverlapTest first and emit the matching disjoint generator inline for the
 * no-overlap case.
 */
package com.oracle.svm.enterprise.core.amd64;

import static jdk.graal.compiler.lir.LIRInstruction.OperandFlag.REG;
import static jdk.vm.ci.amd64.AMD64.rax;
import static jdk.vm.ci.amd64.AMD64.rcx;
import static jdk.vm.ci.amd64.AMD64.rdi;
import static jdk.vm.ci.amd64.AMD64.rdx;
import static jdk.vm.ci.amd64.AMD64.rsi;
import static jdk.vm.ci.amd64.AMD64.xmm0;
import static jdk.vm.ci.amd64.AMD64.xmm1;
import static jdk.vm.ci.amd64.AMD64.xmm2;
import static jdk.vm.ci.amd64.AMD64.xmm3;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64Assembler.ConditionFlag;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.Value;

/**
 * Raw memory copy for AMD64 with source in rdi, target in rsi and element count in rdx.
 * <p>
 * The conjoint handling checks for overlap itself and delegates its copying to the disjoint
 * code if the regions do not overlap.
 */
public class AMD64RawMemCopyOp extends AMD64LIRInstruction {
    // Checkstyle: stop field name check

    public static final LIRInstructionClass<AMD64RawMemCopyOp> TYPE = LIRInstructionClass.create(AMD64RawMemCopyOp.class);
    // Checkstyle: resume field name check

    final boolean disjoint;

    /**
     * Size of the elements to copy in bytes.
     */
    private final int elementByteSize;

    /**
     * create places these in rdi, rsi and rdx; the generators address those fixed registers
     * directly, so the values must already be in them when the code runs.
     */
    @Use(REG) Value sourceReg;
    @Use(REG) Value targetReg;
    @Use(REG) Value lengthReg;
    /**
     * Registers the emitted code overwrites: rax as scratch and overlap end pointer, rcx as saved
     * count or end target, rdi, rsi and rdx because inputs are advanced, negated or counted down
     * in place, plus the vector registers of the bulk loops. Listing them as temps keeps the
     * register allocator from leaving live values in them.
     */
    @Temp(REG) Value[] temps;

    /**
     * When true the bulk loops use movdqu/vmovdqu blocks of 64 bytes; when false they copy 32-byte
     * blocks as four qword moves through the scratch register.
     */
    private final boolean useUnalignedLoadStores;
    /**
     * Emission only tests useAVX >= 1, choosing vmovdqu over movdqu, so levels 1 and 2 emit the
     * same instructions.
     */
    private final int useAVX;

    /**
     * Records the options and builds the temp list; the xmm kinds follow useAVX so the allocator
     * sees 256-bit values in xmm0 and xmm1 with AVX, and four 128-bit registers without it,
     * matching the registers the loops touch.
     */
    AMD64RawMemCopyOp(boolean disjoint, int elementByteSize, boolean useUnalignedLoadStores, int useAVX, Value source, Value target, Value length) {
        super(TYPE);
        this.disjoint = disjoint;
        this.sourceReg = source;
        this.targetReg = target;
        this.lengthReg = length;
        this.useUnalignedLoadStores = useUnalignedLoadStores;
        // 0 = no AVX, 1 = use AVX for vector moves, 2 = AVX2 for vector moves
        this.useAVX = useAVX;
        this.elementByteSize = elementByteSize;

        Register[] gprTemps = {rax, rcx, rdi, rsi, rdx};
        // Two 32-byte AVX registers cover a 64-byte block; SSE needs four 16-byte ones.
        Register[] xmmTemps = useAVX >= 1 ? new Register[]{xmm0, xmm1} : new Register[]{xmm0, xmm1, xmm2, xmm3};
        this.temps = new Value[gprTemps.length + xmmTemps.length];
        for (int i = 0; i < gprTemps.length; i++) {
            this.temps[i] = gprTemps[i].asValue(LIRKind.value(AMD64Kind.QWORD));
        }
        for (int i = 0; i < xmmTemps.length; i++) {
            this.temps[i + gprTemps.length] = xmmTemps[i].asValue(LIRKind.value(useAVX >= 1 ? AMD64Kind.V256_BYTE : AMD64Kind.V128_BYTE));
        }
    }

    /**
     * Moves source, target and length into rdi, rsi and rdx, then derives the options from the
     * target. A CPU feature checked at run time counts like one the target always has, so AVX2
     * passed here gives level 2 even if the static feature set lacks it.
     */
    public static AMD64LIRInstruction create(boolean disjoint, int elementByteSize, LIRGeneratorTool tool, Value source, Value target, Value length,
                    AMD64.CPUFeature runtimeCheckedCPUFeature) {
        RegisterValue sourceReg = rdi.asValue(source.getValueKind());
        RegisterValue targetReg = rsi.asValue(target.getValueKind());
        RegisterValue lengthReg = rdx.asValue(length.getValueKind());

        // These moves are emitted before the instruction, so its uses already sit in the fixed
        // registers the generated code reads.
        tool.emitMove(sourceReg, source);
        tool.emitMove(targetReg, target);
        tool.emitMove(lengthReg, length);

        AMD64 arch = ((AMD64) tool.target().arch);
        boolean useUnalignedLoadStores = arch.supportsUnalignedMemoryAccess();
        // AVX2 takes precedence: AVX2 from either source gives 2, otherwise AVX gives 1, otherwise
        // 0.
        int useAVX = runtimeCheckedCPUFeature == AMD64.CPUFeature.AVX2 || arch.getFeatures().contains(AMD64.CPUFeature.AVX2) ? 2
                        : runtimeCheckedCPUFeature == AMD64.CPUFeature.AVX || arch.getFeatures().contains(AMD64.CPUFeature.AVX) ? 1 : 0;

        return new AMD64RawMemCopyOp(disjoint, elementByteSize, useUnalignedLoadStores, useAVX, sourceReg, targetReg, lengthReg);
    }

    /*
     * Copies 64-byte chunks forward (32-byte chunks without unaligned load/stores). Remaining
     * qwords are copied at lCopy8Bytes.
     */
    void copyBytesForward(CompilationResultBuilder crb, AMD64MacroAssembler masm, Register endFrom, Register endTo, Register qwordCount, Register to, Label lCopyBytes, Label lCopy8Bytes) {
        Label lLoop = new Label();
        // Aligns the loop head to twice the word size. Callers set endFrom/endTo to base + 8q - 8
        // and qwordCount to -q, so endFrom + 8*qwordCount + 8 addresses source qword q +
        // qwordCount, the source base at entry, and the count climbs toward zero.
        masm.align(crb.target.wordSize * 2);

        if (useUnalignedLoadStores) {
            Label lEnd = new Label();
            // Each pass copies the 64 bytes ending at qword q + qwordCount, after lCopyBytes has
            // raised qwordCount by 8; offsets -56 through +8 span exactly that block.
            masm.bind(lLoop);
            if (useAVX >= 1) {
                masm.vmovdqu(xmm0, new AMD64Address(endFrom, qwordCount, Stride.S8, -56));
                masm.vmovdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -56), xmm0);
                masm.vmovdqu(xmm1, new AMD64Address(endFrom, qwordCount, Stride.S8, -24));
                masm.vmovdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -24), xmm1);
            } else {
                masm.movdqu(xmm0, new AMD64Address(endFrom, qwordCount, Stride.S8, -56));
                masm.movdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -56), xmm0);
                masm.movdqu(xmm1, new AMD64Address(endFrom, qwordCount, Stride.S8, -40));
                masm.movdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -40), xmm1);
                masm.movdqu(xmm2, new AMD64Address(endFrom, qwordCount, Stride.S8, -24));
                masm.movdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -24), xmm2);
                masm.movdqu(xmm3, new AMD64Address(endFrom, qwordCount, Stride.S8, -8));
                masm.movdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -8), xmm3);
            }

            // Entry point: callers jump here first. Adding 8 and looping while the result is at
            // most 0 runs one 64-byte block per full group of 8 qwords. With q = 20: -20 becomes
            // -12 and copies bytes 0..64, -4 copies 64..128, then 4 leaves the loop.
            masm.bind(lCopyBytes);
            masm.addq(qwordCount, 8);
            masm.jcc(ConditionFlag.LessEqual, lLoop);
            // Subtracting 4: a positive result means fewer than 4 qwords remain and the block
            // below is skipped; otherwise at least 4 remain and one 32-byte block is copied. With
            // q = 20 the result is 0, so bytes 128..160 are copied.
            masm.subq(qwordCount, 4);
            masm.jccb(ConditionFlag.Greater, lEnd);
            // Copy trailing 32 bytes
            if (useAVX >= 1) {
                masm.vmovdqu(xmm0, new AMD64Address(endFrom, qwordCount, Stride.S8, -24));
                masm.vmovdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -24), xmm0);
            } else {
                masm.movdqu(xmm0, new AMD64Address(endFrom, qwordCount, Stride.S8, -24));
                masm.movdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -24), xmm0);
                masm.movdqu(xmm1, new AMD64Address(endFrom, qwordCount, Stride.S8, -8));
                masm.movdqu(new AMD64Address(endTo, qwordCount, Stride.S8, -8), xmm1);
            }
            masm.addq(qwordCount, 4);
            masm.bind(lEnd);
        } else {
            // Copy 32-byte chunks
            masm.bind(lLoop);
            // Four qword moves through the scratch register passed as to, which is rax at every
            // call site, covering the 32 bytes ending at qword q + qwordCount.
            masm.movq(to, new AMD64Address(endFrom, qwordCount, Stride.S8, -24));
            masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, -24), to);
            masm.movq(to, new AMD64Address(endFrom, qwordCount, Stride.S8, -16));
            masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, -16), to);
            masm.movq(to, new AMD64Address(endFrom, qwordCount, Stride.S8, -8));
            masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, -8), to);
            masm.movq(to, new AMD64Address(endFrom, qwordCount, Stride.S8, 0));
            masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, 0), to);

            masm.bind(lCopyBytes);
            // Steps by 4 qwords and loops while the raised count is at most 0. With q = 5: -5
            // becomes -1 and copies bytes 0..32, then 3 exits.
            masm.addq(qwordCount, 4);
            masm.jcc(ConditionFlag.LessEqual, lLoop);
        }
        // Both paths leave qwordCount equal to 4 minus the number of uncopied qwords; subtracting
        // 4 gives minus that number, and a negative value sends the 1 to 3 leftovers to the
        // caller's lCopy8Bytes loop. At zero control falls out and the caller must continue to its
        // own tail. q = 5 gives 3, then -1, so one qword remains.
        masm.subq(qwordCount, 4);
        masm.jcc(ConditionFlag.Less, lCopy8Bytes);
    }

    /**
     * Copies 64-byte chunks backward (32-byte chunks without unaligned load/stores). Remaining
     * qwords are copied at lCopy8Bytes.
     */
    void copyBytesBackward(CompilationResultBuilder crb, AMD64MacroAssembler masm, Register from, Register dest, Register qwordCount, Register to, Label lCopyBytes, Label lCopy8Bytes) {
        Label lLoop = new Label();
        // Copies from high to low addresses: from and dest are the bases and qwordCount starts at
        // q, so after each decrement base + 8*qwordCount starts the next block and all qwords
        // above it are done.
        masm.align(crb.target.wordSize * 2);

        if (useUnalignedLoadStores) {
            Label lEnd = new Label();
            masm.bind(lLoop);
            if (useAVX >= 1) {
                // Higher half first: with dest above from, storing the upper 32 bytes cannot
                // overwrite the lower source bytes that are still to be loaded.
                masm.vmovdqu(xmm0, new AMD64Address(from, qwordCount, Stride.S8, 32));
                masm.vmovdqu(new AMD64Address(dest, qwordCount, Stride.S8, 32), xmm0);
                masm.vmovdqu(xmm1, new AMD64Address(from, qwordCount, Stride.S8, 0));
                masm.vmovdqu(new AMD64Address(dest, qwordCount, Stride.S8, 0), xmm1);
            } else {
                // The four 16-byte moves likewise go from the highest offset down, covering the 64
                // bytes starting at qword qwordCount.
                masm.movdqu(xmm0, new AMD64Address(from, qwordCount, Stride.S8, 48));
                masm.movdqu(new AMD64Address(dest, qwordCount, Stride.S8, 48), xmm0);
                masm.movdqu(xmm1, new AMD64Address(from, qwordCount, Stride.S8, 32));
                masm.movdqu(new AMD64Address(dest, qwordCount, Stride.S8, 32), xmm1);
                masm.movdqu(xmm2, new AMD64Address(from, qwordCount, Stride.S8, 16));
                masm.movdqu(new AMD64Address(dest, qwordCount, Stride.S8, 16), xmm2);
                masm.movdqu(xmm3, new AMD64Address(from, qwordCount, Stride.S8, 0));
                masm.movdqu(new AMD64Address(dest, qwordCount, Stride.S8, 0), xmm3);
            }

            // Entry point: lower by 8 and loop while the result is at least 0. With q = 20: 12
            // copies bytes 96..160, 4 copies 32..96, then -4 exits.
            masm.bind(lCopyBytes);
            masm.subq(qwordCount, 8);
            masm.jcc(ConditionFlag.GreaterEqual, lLoop);
            // Adding 4 back: a negative result means fewer than 4 qwords remain; otherwise one
            // 32-byte block at qword qwordCount is copied, bytes 0..32 for q = 20.
            masm.addq(qwordCount, 4);
            masm.jccb(ConditionFlag.Less, lEnd);
            // Copy trailing 32 bytes
            if (useAVX >= 1) {
                masm.vmovdqu(xmm0, new AMD64Address(from, qwordCount, Stride.S8, 0));
                masm.vmovdqu(new AMD64Address(dest, qwordCount, Stride.S8, 0), xmm0);
            } else {
                masm.movdqu(xmm0, new AMD64Address(from, qwordCount, Stride.S8, 16));
                masm.movdqu(new AMD64Address(dest, qwordCount, Stride.S8, 16), xmm0);
                masm.movdqu(xmm1, new AMD64Address(from, qwordCount, Stride.S8, 0));
                masm.movdqu(new AMD64Address(dest, qwordCount, Stride.S8, 0), xmm1);
            }
            masm.subq(qwordCount, 4);
            masm.bind(lEnd);
        } else {
            // Copy 32-byte chunks
            masm.bind(lLoop);
            // Four qword moves through the scratch register, highest first, covering the 32 bytes
            // starting at qword qwordCount.
            masm.movq(to, new AMD64Address(from, qwordCount, Stride.S8, 24));
            masm.movq(new AMD64Address(dest, qwordCount, Stride.S8, 24), to);
            masm.movq(to, new AMD64Address(from, qwordCount, Stride.S8, 16));
            masm.movq(new AMD64Address(dest, qwordCount, Stride.S8, 16), to);
            masm.movq(to, new AMD64Address(from, qwordCount, Stride.S8, 8));
            masm.movq(new AMD64Address(dest, qwordCount, Stride.S8, 8), to);
            masm.movq(to, new AMD64Address(from, qwordCount, Stride.S8, 0));
            masm.movq(new AMD64Address(dest, qwordCount, Stride.S8, 0), to);

            masm.bind(lCopyBytes);
            // Steps down by 4 qwords. With q = 5: 1 copies bytes 8..40, then -3 exits and leaves
            // one qword.
            masm.subq(qwordCount, 4);
            masm.jcc(ConditionFlag.GreaterEqual, lLoop);
        }
        // Both paths leave qwordCount 4 below the number of uncopied low qwords; adding 4 restores
        // it, and a positive value sends 1 to 3 leftovers to the caller's loop, which counts down
        // to zero. q = 3: -5, then -1 skips the block, then 3 copies qwords 2, 1 and 0.
        masm.addq(qwordCount, 4);
        masm.jcc(ConditionFlag.Greater, lCopy8Bytes);
    }

    /**
     * Generate code for disjoint byte copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateDisjointByteCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lCopy4Bytes = new Label();
        Label lCopy2Bytes = new Label();
        Label lCopyByte = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register byteCount = rcx;
        Register qwordCount = count;
        Register endFrom = from;
        Register endTo = to;

        // rcx keeps the byte count for the tail tests and rdx becomes q = count >> 3. Example
        // count 13: q = 1, with bits 4 and 1 left for the tail.
        masm.movq(byteCount, count);
        masm.shrq(count, 3);

        // endFrom and endTo overwrite from and to in place with base + 8q - 8; both lea steps must
        // precede the negation because they read the positive count.
        masm.leaq(endFrom, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.leaq(endTo, new AMD64Address(to, qwordCount, Stride.S8, -8));
        // With qwordCount at -q the bulk code walks forward as the count rises; it is entered
        // first through lCopyBytes.
        masm.negq(qwordCount);
        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        // Reached from copyBytesForward with 1 to 3 qwords left, and falls into the tail with
        // qwordCount 0. For count 13 this copies bytes 0..8.
        masm.movq(rax, new AMD64Address(endFrom, qwordCount, Stride.S8, 8));
        masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, 8), rax);
        masm.incrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        // Copy by 4 bytes
        masm.bind(lCopy4Bytes);
        // With qwordCount 0, endFrom + 8 is the first byte after the qwords. Bit 2 of the byte
        // count means 4 more bytes; the pointers then move by 4 so the later pieces still use
        // offset 8. Count 13 copies bytes 8..12.
        masm.testl(byteCount, 4);
        masm.jccb(ConditionFlag.Zero, lCopy2Bytes);
        masm.movl(rax, new AMD64Address(endFrom, 8));
        masm.movl(new AMD64Address(endTo, 8), rax);

        masm.addq(endFrom, 4);
        masm.addq(endTo, 4);

        // Copy by 2 bytes
        masm.bind(lCopy2Bytes);
        masm.testl(byteCount, 2);
        masm.jccb(ConditionFlag.Zero, lCopyByte);
        // Bit 1 set means 2 bytes remain; count 13 skips this.
        masm.movw(rax, new AMD64Address(endFrom, 8));
        masm.movw(new AMD64Address(endTo, 8), rax);

        masm.addq(endFrom, 2);
        masm.addq(endTo, 2);

        // Copy by byte
        masm.bind(lCopyByte);
        masm.testl(byteCount, 1);
        masm.jccb(ConditionFlag.Zero, lExit);
        // Bit 0 set means a last byte; count 13 copies byte 12 and is complete.
        masm.movb(rax, new AMD64Address(endFrom, 8));
        masm.movb(new AMD64Address(endTo, 8), rax);
        // Jumps over the bulk code emitted next, which is entered only through lCopyBytes.
        masm.jmp(lExit);

        // The bulk code sits after the tail so its leftover path reaches lCopy8Bytes and falls
        // through into the 4-, 2- and 1-byte steps.
        copyBytesForward(crb, masm, endFrom, endTo, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        // copyBytesForward falls out here when no qwords are left, but the byte tail may still be
        // pending.
        masm.jmp(lCopy4Bytes);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Generate code for conjoint byte copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateConjointByteCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lCopy4Bytes = new Label();
        Label lCopy2Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register byteCount = rcx;
        Register qwordCount = count;

        Label nooverlapTarget = new Label();
        // Jumps to nooverlapTarget unless the target starts inside the source; past this point the
        // copy must run from high to low addresses. The test also overwrites rax.
        arrayOverlapTest(masm, nooverlapTarget, Stride.S1);

        masm.movq(byteCount, count);
        masm.shrq(count, 3);

        // Copy from high to low addresses

        // Copy trailing byte
        masm.testl(byteCount, 1);
        // An odd count copies its last byte first and drops the count by one; the decrement only
        // clears bit 0, so the 2-byte test still sees the original bit 1. Count 15: byte 14, bytes
        // 12..14, bytes 8..12, then qword 0.
        masm.jcc(ConditionFlag.Zero, lCopy2Bytes);
        masm.movb(rax, new AMD64Address(from, byteCount, Stride.S1, -1));
        masm.movb(new AMD64Address(to, byteCount, Stride.S1, -1), rax);
        masm.decrementq(byteCount);

        masm.bind(lCopy2Bytes);

        // Copy trailing 2 bytes
        masm.testl(byteCount, 2);
        masm.jcc(ConditionFlag.Zero, lCopy4Bytes);
        // from + byteCount - 2 lies right below the odd byte already copied, or at the very end
        // when the count was even.
        masm.movw(rax, new AMD64Address(from, byteCount, Stride.S1, -2));
        masm.movw(new AMD64Address(to, byteCount, Stride.S1, -2), rax);

        masm.bind(lCopy4Bytes);

        // Copy trailing 4 bytes
        masm.testl(byteCount, 4);
        masm.jcc(ConditionFlag.Zero, lCopyBytes);
        // The 4-byte piece sits right after the qwords at from + 8q, however byteCount was changed
        // above.
        masm.movl(rax, new AMD64Address(from, qwordCount, Stride.S8));
        masm.movl(new AMD64Address(to, qwordCount, Stride.S8), rax);

        // The bulk copy follows with qwordCount = q counting down, after all tail pieces above the
        // qwords are done.
        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        // Reached from copyBytesBackward with 1 to 3 qwords left; copies qword qwordCount - 1 down
        // to index 0.
        masm.movq(rax, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.movq(new AMD64Address(to, qwordCount, Stride.S8, -8), rax);
        masm.decrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        masm.jmp(lExit);

        // Placed after the 8-byte loop and reached only through the jump to lCopyBytes.
        copyBytesBackward(crb, masm, from, to, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        // copyBytesBackward falls out here when no qwords remain; the tail was copied before the
        // bulk.
        masm.jmp(lExit);

        // Non-overlapping regions are copied forward

        masm.bind(nooverlapTarget);
        // Full forward copy for the no-overlap case; rdi, rsi and rdx still hold the arguments
        // because arrayOverlapTest only wrote rax.
        generateDisjointByteCopy(crb, masm, aligned);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Generate code for disjoint short copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateDisjointShortCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lCopy4Bytes = new Label();
        Label lCopy2Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register wordCount = rcx;
        Register qwordCount = count;
        Register endFrom = from;
        Register endTo = to;

        // rcx keeps the element count and q = count >> 2, four shorts per qword. Example count 7:
        // q = 1, then two shorts, then one.
        masm.movq(wordCount, count);
        masm.shrq(count, 2);
        masm.leaq(endFrom, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.leaq(endTo, new AMD64Address(to, qwordCount, Stride.S8, -8));
        masm.negq(qwordCount);
        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        masm.movq(rax, new AMD64Address(endFrom, qwordCount, Stride.S8, 8));
        masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, 8), rax);
        masm.incrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        masm.bind(lCopy4Bytes);
        // Copy trailing 4 bytes
        masm.testl(wordCount, 2);
        // Bit 1 of the count means two shorts (4 bytes) follow the qwords; count 7 copies bytes
        // 8..12.
        masm.jccb(ConditionFlag.Zero, lCopy2Bytes);
        masm.movl(rax, new AMD64Address(endFrom, 8));
        masm.movl(new AMD64Address(endTo, 8), rax);

        masm.addq(endFrom, 4);
        masm.addq(endTo, 4);

        masm.bind(lCopy2Bytes);
        // Copy trailing 2 bytes
        masm.testl(wordCount, 1);
        // Bit 0 means one last short; count 7 copies bytes 12..14.
        masm.jcc(ConditionFlag.Zero, lExit);
        masm.movw(rax, new AMD64Address(endFrom, 8));
        masm.movw(new AMD64Address(endTo, 8), rax);

        masm.jmp(lExit);

        // Same layout as the byte copy: bulk entered through lCopyBytes, leftovers at lCopy8Bytes,
        // and a zero remainder continues at lCopy4Bytes.
        copyBytesForward(crb, masm, endFrom, endTo, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        masm.jmp(lCopy4Bytes);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Generate code for conjoint short copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateConjointShortCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lCopy4Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register wordCount = rcx;
        Register qwordCount = count;

        Label nooverlapTarget = new Label();
        // Same overlap test with addresses scaled by 2 bytes per element.
        arrayOverlapTest(masm, nooverlapTarget, Stride.S2);

        masm.movq(wordCount, count);
        masm.shrq(count, 2);

        // Copy from high to low addresses

        // Copy trailing 2 bytes
        masm.testl(wordCount, 1);
        masm.jccb(ConditionFlag.Zero, lCopy4Bytes);
        // An odd count copies the final short at from + 2*count - 2 first; count 7 copies bytes
        // 12..14, then bytes 8..12, then qword 0.
        masm.movw(rax, new AMD64Address(from, wordCount, Stride.S2, -2));
        masm.movw(new AMD64Address(to, wordCount, Stride.S2, -2), rax);

        masm.bind(lCopy4Bytes);

        // Copy trailing 4 bytes
        masm.testl(wordCount, 2);
        masm.jcc(ConditionFlag.Zero, lCopyBytes);
        // The two shorts right after the qwords, at from + 8q.
        masm.movl(rax, new AMD64Address(from, qwordCount, Stride.S8));
        masm.movl(new AMD64Address(to, qwordCount, Stride.S8), rax);

        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        masm.movq(rax, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.movq(new AMD64Address(to, qwordCount, Stride.S8, -8), rax);
        masm.decrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        masm.jmp(lExit);

        copyBytesBackward(crb, masm, from, to, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        masm.jmp(lExit);

        // Non-overlapping regions are copied forward

        masm.bind(nooverlapTarget);
        // Forward copy for the no-overlap case, with the original arguments still in place.
        generateDisjointShortCopy(crb, masm, aligned);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Generate code for disjoint int copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateDisjointIntOopCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isOop) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lCopy4Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register dwordCount = rcx;
        Register qwordCount = count;
        Register endFrom = from;
        Register endTo = to;

        masm.movq(dwordCount, count);
        // Two ints per qword: q = count >> 1, and an odd count leaves one dword. Count 5: qwords
        // cover bytes 0..16 and the dword bytes 16..20.
        masm.shrq(count, 1);
        masm.leaq(endFrom, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.leaq(endTo, new AMD64Address(to, qwordCount, Stride.S8, -8));
        masm.negq(qwordCount);
        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        masm.movq(rax, new AMD64Address(endFrom, qwordCount, Stride.S8, 8));
        masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, 8), rax);
        masm.incrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        masm.bind(lCopy4Bytes);
        // Copy trailing dword
        masm.testl(dwordCount, 1);
        masm.jccb(ConditionFlag.Zero, lExit);
        masm.movl(rax, new AMD64Address(endFrom, 8));
        masm.movl(new AMD64Address(endTo, 8), rax);

        masm.jmp(lExit);

        // Bulk code entered through lCopyBytes; a zero remainder falls out and continues at
        // lCopy4Bytes for the odd dword.
        copyBytesForward(crb, masm, endFrom, endTo, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        masm.jmp(lCopy4Bytes);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Generate code for conjoint int copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateConjointIntOopCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isOop) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register dwordCount = rcx;
        Register qwordCount = count;

        Label nooverlapTarget = new Label();
        // Same overlap test with addresses scaled by 4 bytes.
        arrayOverlapTest(masm, nooverlapTarget, Stride.S4);

        masm.movq(dwordCount, count);
        masm.shrq(count, 1);

        // Copy from high to low addresses

        // Copy trailing dword
        masm.testl(dwordCount, 1);
        masm.jcc(ConditionFlag.Zero, lCopyBytes);
        // An odd count copies the last int at from + 4*count - 4 before the qwords below it are
        // copied.
        masm.movl(rax, new AMD64Address(from, dwordCount, Stride.S4, -4));
        masm.movl(new AMD64Address(to, dwordCount, Stride.S4, -4), rax);

        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        masm.movq(rax, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.movq(new AMD64Address(to, qwordCount, Stride.S8, -8), rax);
        masm.decrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        masm.jmp(lExit);

        copyBytesBackward(crb, masm, from, to, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        masm.jmp(lExit);

        // Non-overlapping regions are copied forward

        masm.bind(nooverlapTarget);
        generateDisjointIntOopCopy(crb, masm, aligned, isOop);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Generate code for disjoint long copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateDisjointLongOopCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isOop) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register qwordCount = rdx;
        Register endFrom = from;
        // endTo goes to rcx, so rsi is never written in this method.
        Register endTo = rcx;

        // No tail handling: the count is already in qwords.
        masm.leaq(endFrom, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.leaq(endTo, new AMD64Address(to, qwordCount, Stride.S8, -8));
        masm.negq(qwordCount);
        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        masm.movq(rax, new AMD64Address(endFrom, qwordCount, Stride.S8, 8));
        masm.movq(new AMD64Address(endTo, qwordCount, Stride.S8, 8), rax);
        masm.incrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        // Skips the bulk code; when copyBytesForward leaves no qwords it falls through to lExit
        // directly.
        masm.jmp(lExit);

        copyBytesForward(crb, masm, endFrom, endTo, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        masm.bind(lExit);
    }

    /**
     * Generate code for conjoint long copy.
     *
     * Arguments: from: rdi to: rsi count: rdx
     */
    void generateConjointLongOopCopy(CompilationResultBuilder crb, AMD64MacroAssembler masm, boolean aligned, boolean isOop) {
        masm.align(crb.target.wordSize * 2);

        Label lCopyBytes = new Label();
        Label lCopy8Bytes = new Label();
        Label lExit = new Label();

        Register from = rdi;
        Register to = rsi;
        Register qwordCount = rdx;

        Label nooverlapTarget = new Label();
        arrayOverlapTest(masm, nooverlapTarget, Stride.S8);

        // The count is already in qwords, so the backward bulk copy starts at once with qwordCount
        // equal to the count.
        masm.jmp(lCopyBytes);

        // Copy by 8 bytes
        masm.bind(lCopy8Bytes);
        masm.movq(rax, new AMD64Address(from, qwordCount, Stride.S8, -8));
        masm.movq(new AMD64Address(to, qwordCount, Stride.S8, -8), rax);
        masm.decrementq(qwordCount);
        masm.jcc(ConditionFlag.NotZero, lCopy8Bytes);

        masm.jmp(lExit);

        copyBytesBackward(crb, masm, from, to, qwordCount, rax, lCopyBytes, lCopy8Bytes);

        masm.jmp(lExit);

        // Non-overlapping regions are copied forward

        masm.bind(nooverlapTarget);
        generateDisjointLongOopCopy(crb, masm, aligned, isOop);

        // And exit.
        masm.bind(lExit);
    }

    /**
     * Jumps to noOverlapTarget unless the target starts strictly inside the source, using unsigned
     * comparisons: to <= from or to >= from + count*sf. The lea sits between the compare and its
     * branch because lea leaves the flags unchanged; it overwrites rax. Bytes from 100, count 10:
     * to 105 falls through, to 110 or 90 jumps.
     */
    void arrayOverlapTest(AMD64MacroAssembler masm, Label noOverlapTarget, Stride sf) {
        Register from = rdi;
        Register to = rsi;
        Register count = rdx;
        Register endFrom = rax;

        masm.cmpq(to, from);
        masm.leaq(endFrom, new AMD64Address(from, count, sf, 0));
        // if (to <= from || to >= end) goto noOverlapTarget;
        masm.jcc(ConditionFlag.BelowEqual, noOverlapTarget);
        masm.cmpq(to, endFrom);
        masm.jcc(ConditionFlag.AboveEqual, noOverlapTarget);
    }

    /**
     * Accepts the same pairs arrayOverlapTest sends to forward copying, from >= to or from +
     * count*elementByteSize <= to, and otherwise stops at an illegal instruction behind a block
     * comment. Stride.fromInt needs elementByteSize to be 1, 2, 4 or 8.
     */
    private void validateDisjoint(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        Label assumptionsValidated = new Label();

        Register from = rdi; // From(source array)
        Register to = rsi; // To (destination array)
        Register count = rdx; // Element count
        Register endFrom = rax; // end from address during copying

        masm.leaq(endFrom, new AMD64Address(from, count, Stride.fromInt(elementByteSize), 0));
        masm.cmpq(from, to);
        masm.jcc(ConditionFlag.AboveEqual, assumptionsValidated);
        masm.cmpq(endFrom, to);
        masm.jcc(ConditionFlag.BelowEqual, assumptionsValidated);

        crb.blockComment("[UNEXPECTED RAW COPY OVERLAP]");
        masm.illegal(); // use illegal instruction as debugger hint

        masm.bind(assumptionsValidated);
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        // Picks one generator from disjoint and elementByteSize; any size besides 1, 2, 4 or 8
        // ends in shouldNotReachHere. All generators expect the operands in rdi, rsi and rdx, as
        // create arranges.
        boolean aligned = false; // addresses are not assumed to be aligned
        boolean isOop = false; // we have no oops here

        if (disjoint) {
            // The overlap check is emitted only under detailed assertions; otherwise the forward
            // code runs as is.
            if (Assertions.detailedAssertionsEnabled(crb.getOptions())) {
                validateDisjoint(crb, masm);
            }
            switch (elementByteSize) {
                case 1 -> generateDisjointByteCopy(crb, masm, aligned);
                case 2 -> generateDisjointShortCopy(crb, masm, aligned);
                case 4 -> generateDisjointIntOopCopy(crb, masm, aligned, isOop);
                case 8 -> generateDisjointLongOopCopy(crb, masm, aligned, isOop);
                default -> {
                    GraalError.shouldNotReachHere("no arraycopy stub for " + elementByteSize + " bytes, disjoint " + disjoint);
                }
            }
        } else {
            // Conjoint generators test overlap at run time and may still take the forward path.
            switch (elementByteSize) {
                case 1 -> generateConjointByteCopy(crb, masm, aligned);
                case 2 -> generateConjointShortCopy(crb, masm, aligned);
                case 4 -> generateConjointIntOopCopy(crb, masm, aligned, isOop);
                case 8 -> generateConjointLongOopCopy(crb, masm, aligned, isOop);
                default -> {
                    GraalError.shouldNotReachHere("no arraycopy stub for " + elementByteSize + " bytes, disjoint " + disjoint);
                }
            }
        }
    }
}
