// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

/** What the compiler knows about the values of a node. */
public abstract class Stamp {
}
