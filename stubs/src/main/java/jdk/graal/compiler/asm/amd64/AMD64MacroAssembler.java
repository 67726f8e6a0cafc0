// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.amd64;

import jdk.graal.compiler.asm.Label;
import jdk.vm.ci.code.Register;

/**
 * Each instruction method here has an empty body, so nothing is encoded and no code is written,
 * unlike the compiler's AMD64 assembler, which emits each call as machine instructions.
 */
public class AMD64MacroAssembler extends AMD64Assembler {
    /** Emits a load fence. */
    public void lfence() {
    }

    public void andq(Register dst, int imm32) {
    }

    public void andq(Register dst, Register src) {
    }

    public void movq(Register dst, long imm64) {
    }


    public void bind(Label arg0) {
    }

    public void addq(Register arg0, int arg1) {
    }

    public void subq(Register arg0, int arg1) {
    }

    public void movq(Register arg0, Register arg1) {
    }

    public void shrq(Register arg0, int arg1) {
    }

    public void negq(Register arg0) {
    }

    public void jmp(Label arg0) {
    }

    public void incrementq(Register arg0) {
    }

    public void testl(Register arg0, int arg1) {
    }

    public void decrementq(Register arg0) {
    }

    public void cmpq(Register arg0, Register arg1) {
    }

    public void illegal() {
    }
    public void movdqu(Register arg0, AMD64Address arg1) {}
    public void vmovdqu(Register arg0, AMD64Address arg1) {}
    public void jcc(AMD64Assembler.ConditionFlag arg0, Label arg1) {}
    public void jccb(AMD64Assembler.ConditionFlag arg0, Label arg1) {}
    public void leaq(Register arg0, AMD64Address arg1) {}
    public void movl(Register arg0, AMD64Address arg1) {}
    public void movw(Register arg0, AMD64Address arg1) {}
    public void movb(Register arg0, AMD64Address arg1) {}

    public void movb(AMD64Address arg0, Object arg1) {
    }

    public void movdqu(AMD64Address arg0, Object arg1) {
    }

    public void movl(AMD64Address arg0, Object arg1) {
    }

    public void movq(AMD64Address arg0, Object arg1) {
    }

    public void movq(AMD64Address arg0, Register arg1) {
    }

    public void movq(Object arg0, AMD64Address arg1) {
    }

    public void movq(Register arg0, AMD64Address arg1) {
    }

    public void movw(AMD64Address arg0, Object arg1) {
    }

    public void vmovdqu(AMD64Address arg0, Object arg1) {
    }

    public void align(int arg0) {
    }
}
