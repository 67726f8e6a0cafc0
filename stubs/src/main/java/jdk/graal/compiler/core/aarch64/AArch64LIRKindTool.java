// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.aarch64;

public class AArch64LIRKindTool implements jdk.graal.compiler.core.common.spi.LIRKindTool {
}
