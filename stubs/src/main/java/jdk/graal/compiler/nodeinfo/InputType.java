// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodeinfo;

/** The kind of an input edge of a node. */
public enum InputType {
    Value,
    Memory,
    Guard,
    Anchor,
    State,
    Association
}
