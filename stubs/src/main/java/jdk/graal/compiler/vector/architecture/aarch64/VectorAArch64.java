// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture.aarch64;

public class VectorAArch64 {
}
