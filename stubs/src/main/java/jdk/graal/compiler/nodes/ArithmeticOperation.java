// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** A node that computes an arithmetic operation. */
public interface ArithmeticOperation {
}
