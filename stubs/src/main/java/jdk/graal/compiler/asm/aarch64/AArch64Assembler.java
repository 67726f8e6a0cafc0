// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.aarch64;

public class AArch64Assembler extends jdk.graal.compiler.asm.Assembler {
    public enum ConditionFlag {
        HI,
        LS,
        LO,
        HS;

        /** The condition that holds exactly when this one does not. */
        public ConditionFlag negate() {
            return switch (this) {
                case HI -> LS;
                case LS -> HI;
                case LO -> HS;
                case HS -> LO;
            };
        }
    }
    /**
     * Always 0 here; the compiler's gives log2 of the size in bytes, 3 for 64 bits.
     */
    public static int getLog2TransferSize(int arg0) { return 0; }
}
