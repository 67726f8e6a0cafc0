// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import java.nio.file.Path;

/**
 * An option value that collects the values of every time the option is given, each option text
 * split at a delimiter; it may start with default values.
 */
public abstract class AccumulatingLocatableMultiOptionValue<T> extends LocatableMultiOptionValue<T> {
    protected AccumulatingLocatableMultiOptionValue(String delimiter) {
        super(delimiter);
    }

    public static final class Paths extends AccumulatingLocatableMultiOptionValue<Path> {
        private Paths(String delimiter) {
            super(delimiter);
        }

        public static Paths buildWithCommaDelimiter() {
            return new Paths(",");
        }

        public static Paths buildWithCustomDelimiter(String delimiter) {
            return new Paths(delimiter);
        }

        /** Comma-delimited, starting with the given paths. */
        public static Paths buildWithDefaults(Path... defaults) {
            Paths paths = buildWithCommaDelimiter();
            for (Path path : defaults) {
                paths.valueUpdate(path);
            }
            return paths;
        }
    }

    public static final class Strings extends AccumulatingLocatableMultiOptionValue<String> {
        private Strings(String delimiter) {
            super(delimiter);
        }

        public static Strings buildWithCommaDelimiter() {
            return new Strings(",");
        }

        /** Comma-delimited, starting with the given values. */
        public static Strings buildWithCommaDelimiter(String... defaults) {
            Strings strings = buildWithCommaDelimiter();
            for (String value : defaults) {
                strings.valueUpdate(value);
            }
            return strings;
        }
    }
}
