// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

/** Makes the loop data of graphs; the compiler implements it. */
public interface LoopsDataProvider {
    jdk.graal.compiler.nodes.loop.LoopsData getLoopsData(jdk.graal.compiler.nodes.StructuredGraph graph);
}
