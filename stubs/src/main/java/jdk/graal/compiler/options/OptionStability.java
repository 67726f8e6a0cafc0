// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

public class OptionStability {

    public static OptionStability EXPERIMENTAL;

    public static OptionStability STABLE;
}
