// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

import org.graalvm.collections.EconomicMap;

/** A key for an option value, holding its default. */
public class OptionKey<T> {
    private final T defaultValue;
    private OptionDescriptor descriptor;

    public OptionKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** The name its descriptor gives, or the class's own name while no table describes it. */
    public String getName() {
        return descriptor == null ? getClass().getName() : descriptor.getName();
    }

    /** Messages name the option by its name. */
    @Override
    public String toString() {
        return getName();
    }

    public OptionDescriptor getDescriptor() {
        return descriptor;
    }

    /** Called by {@link OptionDescriptor#create}: the key takes the name of the table that names it. */
    void setDescriptor(OptionDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The value set in {@code values}, else the default. */
    @SuppressWarnings("unchecked")
    public T getValue(OptionValues values) {
        // Unlike the compiler's version, this does not assert that a descriptor names the key.
        return values.getMap().containsKey(this) ? (T) values.getMap().get(this) : defaultValue;
    }

    /** The value set in {@code values}, else the default. */
    @SuppressWarnings("unchecked")
    public T getValueOrDefault(org.graalvm.collections.UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
        return values.containsKey(this) ? (T) values.get(this) : defaultValue;
    }

    public boolean hasBeenSet(OptionValues values) {
        return values.getMap().containsKey(this);
    }

    /** Sets the value of this option in {@code values}, then tells {@link #onValueUpdate}. */
    @SuppressWarnings("unchecked")
    public void update(EconomicMap<OptionKey<?>, Object> values, Object newValue) {
        T oldValue = values.containsKey(this) ? (T) values.get(this) : defaultValue;
        values.put(this, newValue);
        onValueUpdate(values, oldValue, (T) newValue);
    }

    /** Called after {@link #update} has set a new value: subclasses derive other values from it. */
    protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, T oldValue, T newValue) {
    }
}
