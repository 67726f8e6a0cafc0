// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.asm.amd64;

public class AMD64Assembler extends AMD64BaseAssembler {
    public enum ConditionFlag {
        LessEqual,
        Greater,
        Less,
        GreaterEqual,
        NotZero,
        Zero,
        BelowEqual,
        AboveEqual
    }
}
