// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

/** An option whose values are the constants of an enum. */
public class EnumOptionKey<T extends Enum<T>> extends OptionKey<T> {
    public EnumOptionKey(T defaultValue) {
        super(defaultValue);
    }
}
