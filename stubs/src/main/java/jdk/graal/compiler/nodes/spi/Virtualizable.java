// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

public interface Virtualizable {
    /** Replaces the node by virtual objects where the tool allows. */
    default void virtualize(VirtualizerTool tool) {
    }
}
