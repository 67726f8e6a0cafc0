// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.oracle.svm.shared.option.OptionOrigin;

/** An option value that collects several values, each given option text split at a delimiter. */
public abstract class LocatableMultiOptionValue<T> implements Cloneable {
    private final String delimiter;
    private List<T> values = new ArrayList<>();

    protected LocatableMultiOptionValue(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return delimiter;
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

    /** Adds one value after those given so far. */
    public void valueUpdate(T value) {
        values.add(value);
    }

    /** The values given so far, in order, as a fresh list that callers may change. */
    public List<T> values() {
        return new ArrayList<>(values);
    }

    /** The values given so far, in order, each with where it was given. */
    public Stream<ValueWithOrigin<T>> getValuesWithOrigins() {
        // Every value gets the default origin here; the real class keeps where each was given.
        return values.stream().map(v -> new ValueWithOrigin<>(v, OptionOrigin.DEFAULT));
    }

    public Optional<ValueWithOrigin<T>> lastValueWithOrigin() {
        return values.isEmpty() ? Optional.empty() : Optional.of(new ValueWithOrigin<>(values.getLast(), OptionOrigin.DEFAULT));
    }

    /** One value of the option and where it was given. */
    public record ValueWithOrigin<T>(T value, OptionOrigin origin) {
    }

    public static final class Strings extends LocatableMultiOptionValue<String> {
        private Strings(String delimiter) {
            super(delimiter);
        }

        /** The older form: each option text is one value. */
        public Strings() {
            this("");
        }

        public static Strings buildWithCommaDelimiter() {
            return new Strings(",");
        }
    }

    public static final class Paths extends LocatableMultiOptionValue<Path> {
        private Paths(String delimiter) {
            super(delimiter);
        }

        public static Paths buildWithCommaDelimiter() {
            return new Paths(",");
        }

        public static Paths buildWithCustomDelimiter(String delimiter) {
            return new Paths(delimiter);
        }
    }
}
