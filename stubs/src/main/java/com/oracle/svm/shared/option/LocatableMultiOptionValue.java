// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** An option value that collects several values, each with the place it was given. */
public abstract class LocatableMultiOptionValue<T> implements Cloneable {
    private final String delimiter;
    private List<ValueWithOrigin<T>> values = new ArrayList<>();

    protected LocatableMultiOptionValue(String delimiter, List<T> defaults) {
        this.delimiter = delimiter;
        for (T value : defaults) {
            values.add(new ValueWithOrigin<>(value, OptionOrigin.DEFAULT));
        }
    }

    public String getDelimiter() {
        return delimiter;
    }

    /** A new list of the values given so far, in order. */
    public List<T> values() {
        return new ArrayList<>(getValuesWithOrigins().map(ValueWithOrigin::value).toList());
    }

    /** A value of its own with the values given so far, which later values do not change. */
    @SuppressWarnings("unchecked")
    public LocatableMultiOptionValue<T> createCopy() {
        try {
            LocatableMultiOptionValue<T> copy = (LocatableMultiOptionValue<T>) super.clone();
            copy.values = new ArrayList<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a value given while the build runs. */
    public void valueUpdate(T value) {
        values.add(new ValueWithOrigin<>(value, OptionOrigin.DEFAULT));
    }

    public boolean contains(T value) {
        return values().contains(value);
    }

    public Stream<ValueWithOrigin<T>> getValuesWithOrigins() {
        return values.stream();
    }

    public Optional<ValueWithOrigin<T>> lastValueWithOrigin() {
        return values.isEmpty() ? Optional.empty() : Optional.of(values.getLast());
    }

    @SafeVarargs
    static <T> List<T> list(T... defaults) {
        return Arrays.asList(defaults);
    }

    /** One value of the option and where it was given. */
    public record ValueWithOrigin<T>(T value, OptionOrigin origin) {
    }
}
