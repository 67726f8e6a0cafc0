// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

/** The audience of an option. */
public enum OptionType {
    User,
    Expert,
    Debug
}
