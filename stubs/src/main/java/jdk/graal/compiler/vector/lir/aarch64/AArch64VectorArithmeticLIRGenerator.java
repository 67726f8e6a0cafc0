// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.lir.aarch64;

public class AArch64VectorArithmeticLIRGenerator extends jdk.graal.compiler.core.aarch64.AArch64ArithmeticLIRGenerator {
}
