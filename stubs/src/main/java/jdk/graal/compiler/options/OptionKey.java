// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

/** A key for an option value, holding its default. */
public class OptionKey<T> {
    private final T defaultValue;

    public OptionKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
