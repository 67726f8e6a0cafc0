// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

/** A node that is replaced by lower-level nodes as the compiler proceeds. */
public interface Lowerable {
    default void lower(LoweringTool tool) {
    }
}
