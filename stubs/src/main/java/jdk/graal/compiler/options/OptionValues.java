// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;

/** A set of option values, keyed by option; an option not in the set has its default. */
public class OptionValues {
    private final EconomicMap<OptionKey<?>, Object> values;

    public OptionValues(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
        this.values = EconomicMap.create(values);
    }

    /** The values of {@code initialValues}, with {@code extraPairs} set over them. */
    public OptionValues(OptionValues initialValues, UnmodifiableEconomicMap<OptionKey<?>, Object> extraPairs) {
        this(initialValues.getMap());
        values.putAll(extraPairs);
    }

    /** The values of {@code initialValues}, with the key, value pairs of {@code extraPairs} set over them. */
    public OptionValues(OptionValues initialValues, Object... extraPairs) {
        this(initialValues.getMap());
        for (int i = 0; i < extraPairs.length; i += 2) {
            values.put((OptionKey<?>) extraPairs[i], extraPairs[i + 1]);
        }
    }

    public static EconomicMap<OptionKey<?>, Object> newOptionMap() {
        return EconomicMap.create();
    }

    public UnmodifiableEconomicMap<OptionKey<?>, Object> getMap() {
        return values;
    }

    public <T> T get(OptionKey<T> key) {
        return key.getValue(this);
    }
}
