// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture.amd64;

public class VectorAMD64 {
}
