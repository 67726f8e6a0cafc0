// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

/** Whether an option is meant to stay as it is. */
public enum OptionStability {
    EXPERIMENTAL,
    STABLE
}
