// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.aarch64;

import jdk.vm.ci.code.Register;

public class AArch64Address {
    public enum AddressingMode {
        IMMEDIATE_UNSIGNED_SCALED,
        IMMEDIATE_PAIR_SIGNED_SCALED
    }
    public static Object createPairBaseRegisterOnlyAddress(int arg0, Register arg1) { return null; }
    public static AArch64Address createBaseRegisterOnlyAddress(int arg0, Register arg1) { return null; }
    public static Object createImmediateAddress(int arg0, AArch64Address.AddressingMode arg1, Register arg2, int arg3) { return null; }
}
