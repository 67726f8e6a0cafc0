// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import org.graalvm.collections.EconomicMap;

import java.util.function.Consumer;

import jdk.graal.compiler.options.OptionKey;

/** An option of the image build (as opposed to one read when the image runs). */
public class HostedOptionKey<T> extends OptionKey<T> {
    private final Consumer<HostedOptionKey<T>> validation;

    public HostedOptionKey(T defaultValue) {
        this(defaultValue, null);
    }

    public HostedOptionKey(T defaultValue, Consumer<HostedOptionKey<T>> validation) {
        super(defaultValue);
        this.validation = validation;
    }

    /** The value the build's options give, else the default. */
    public T getValue() {
        return getValue(HostedOptionValues.singleton());
    }

    /** The value the build's options give, else the default. */
    public T getValueWithDefault() {
        return getValue();
    }

    public boolean hasBeenSet() {
        return hasBeenSet(HostedOptionValues.singleton());
    }

    /** Runs the check given at construction, if any. */
    public void validate() {
        if (validation != null) {
            validation.accept(this);
        }
    }

    /** A single value given to an option of several values is added to those it has so far. */
    @Override
    @SuppressWarnings("unchecked")
    public void update(EconomicMap<OptionKey<?>, Object> values, Object newValue) {
        if (getDefaultValue() instanceof LocatableMultiOptionValue<?> defaults && !(newValue instanceof LocatableMultiOptionValue)) {
            LocatableMultiOptionValue<Object> current = (LocatableMultiOptionValue<Object>) (values.containsKey(this) ? values.get(this) : defaults.createCopy());
            current.valueUpdate(newValue);
            newValue = current;
        } else if (getDefaultValue() instanceof com.oracle.svm.shared.option.LocatableMultiOptionValue<?> defaults && !(newValue instanceof com.oracle.svm.shared.option.LocatableMultiOptionValue)) {
            var current = (com.oracle.svm.shared.option.LocatableMultiOptionValue<Object>) (values.containsKey(this) ? values.get(this) : defaults.createCopy());
            current.valueUpdate(newValue);
            newValue = current;
        }
        super.update(values, newValue);
    }
}
