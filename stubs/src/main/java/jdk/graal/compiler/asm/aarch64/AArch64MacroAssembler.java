// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.aarch64;

import jdk.graal.compiler.asm.Label;
import jdk.vm.ci.code.Register;

/**
 * Every emit method here has an empty body and writes no instruction, position always returns 0,
 * and getScratchRegister and makeAddress return null, whereas the compiler's assembler encodes
 * each call into its code buffer and reports the real offset.
 */
public class AArch64MacroAssembler extends AArch64Assembler {
    /** A scratch register lent to the code being emitted until it is closed. */
    public static class ScratchRegister implements AutoCloseable {
        /**
         * Returns null in this stub, while the compiler's scratch register gives the register it
         * holds.
         */
        public Register getRegister() { return null; }

        @Override
        public void close() {
        }
    }

    public int lsl(int arg0, Register arg1, Register arg2, int arg3) {
        return 0;
    }

    public void add(int arg0, Register arg1, Register arg2, Register arg3) {
    }

    public void compare(int arg0, Register arg1, int arg2) {
    }

    public void jmp(Label arg0) {
    }

    public void align(int arg0) {
    }

    public void bind(Label arg0) {
    }

    public void tbz(Register arg0, int arg1, Label arg2) {
    }

    public void cbz(int arg0, Register arg1, Label arg2) {
    }

    public void cmp(int arg0, Register arg1, Register arg2) {
    }

    public void sub(int arg0, Register arg1, Register arg2, Register arg3) {
    }

    public void and(int arg0, Register arg1, Register arg2, int arg3) {
    }

    public void bic(int arg0, Register arg1, Register arg2, int arg3) {
    }

    public void subs(int arg0, Register arg1, Register arg2, int arg3) {
    }

    public void add(int arg0, Register arg1, Register arg2, int arg3) {
    }

    public void sub(int arg0, Register arg1, Register arg2, int arg3) {
    }

    public void illegal() {
    }

    public void brk(int arg0) {
    }

    public void paciasp() {
    }

    public ScratchRegister getScratchRegister() {
        return null;
    }

    public void ldr(int arg0, Register arg1, AArch64Address arg2) {
    }

    public void mov(int arg0, Register arg1, Register arg2) {
    }

    public void autiasp() {
    }

    public int position() {
        return 0;
    }

    public void jmp() {
    }

    public void jmp(Register arg0) {
    }

    public void branchConditionally(Object arg0, Label arg1) {
    }
    public void stp(int arg0, Object arg1, Register arg2, Object arg3) {}
    public void fldp(int arg0, Register arg1, Register arg2, Object arg3) {}
    public void fstp(int arg0, Register arg1, Register arg2, Object arg3) {}
    public void ldp(int arg0, Register arg1, Register arg2, Object arg3) {}
    public void str(int arg0, Register arg1, AArch64Address arg2) {}
    public void fldr(int arg0, Register arg1, AArch64Address arg2) {}
    public void fstr(int arg0, Register arg1, AArch64Address arg2) {}

    public AArch64Address makeAddress(int arg0, Register arg1, int arg2, Register arg3) {
        return null;
    }

    public void fldr(int arg0, Register arg1, Object arg2) {
    }

    public void fstr(int arg0, Register arg1, Object arg2) {
    }

    public void ldr(int arg0, Register arg1, Object arg2) {
    }

    public void mov(Register arg0, Object arg1) {
    }

    public void str(int arg0, Register arg1, Object arg2) {
    }
}
