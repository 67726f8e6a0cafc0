// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.lir.amd64;

public class AMD64VectorArithmeticLIRGenerator extends jdk.graal.compiler.core.amd64.AMD64ArithmeticLIRGenerator {
}
