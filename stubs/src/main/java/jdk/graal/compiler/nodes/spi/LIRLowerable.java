// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

/** A node that the compiler turns into LIR instructions itself. */
public interface LIRLowerable {
    void generate(NodeLIRBuilderTool gen);
}
