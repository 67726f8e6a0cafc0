// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.gc;

/** The barriers a collector needs around reads and writes of references. */
public interface BarrierSet {
}
