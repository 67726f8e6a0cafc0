// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** How a node's stamp is seen. */
public interface NodeView {
    NodeView DEFAULT = new NodeView() {
    };
}
