// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.aarch64;

import jdk.vm.ci.code.Register;

/** An AArch64 memory operand: a base register, an immediate and how the two make the address. */
public class AArch64Address {
    public enum AddressingMode {
        IMMEDIATE_UNSIGNED_SCALED,
        IMMEDIATE_SIGNED_UNSCALED,
        IMMEDIATE_PRE_INDEXED,
        IMMEDIATE_PAIR_SIGNED_SCALED
    }

    private final int bitMemoryTransferSize;
    private final AddressingMode addressingMode;
    private final Register base;
    private final int immediate;

    private AArch64Address(int bitMemoryTransferSize, AddressingMode addressingMode, Register base, int immediate) {
        this.bitMemoryTransferSize = bitMemoryTransferSize;
        this.addressingMode = addressingMode;
        this.base = base;
        this.immediate = immediate;
    }

    public static AArch64Address createPairBaseRegisterOnlyAddress(int arg0, Register arg1) {
        return new AArch64Address(arg0, AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, arg1, 0);
    }

    public static AArch64Address createBaseRegisterOnlyAddress(int arg0, Register arg1) {
        return new AArch64Address(arg0, AddressingMode.IMMEDIATE_UNSIGNED_SCALED, arg1, 0);
    }

    public static AArch64Address createImmediateAddress(int arg0, AArch64Address.AddressingMode arg1, Register arg2, int arg3) {
        return new AArch64Address(arg0, arg1, arg2, arg3);
    }
}
