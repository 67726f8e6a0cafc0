// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.gen;

/** Rules that match node patterns to LIR instructions; subclasses declare them. */
public abstract class NodeMatchRules {
}
