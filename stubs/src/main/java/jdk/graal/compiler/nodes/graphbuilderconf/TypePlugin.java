// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

/** Gives the parser a better type for values than their declared one. */
public interface TypePlugin {
}
