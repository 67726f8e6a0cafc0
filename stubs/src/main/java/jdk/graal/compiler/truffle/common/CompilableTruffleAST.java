// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.truffle.common;

public interface CompilableTruffleAST {
}
