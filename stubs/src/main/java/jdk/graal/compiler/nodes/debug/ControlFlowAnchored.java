// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.debug;

/** Marks a node that must stay where the control flow puts it. */
public interface ControlFlowAnchored {
}
