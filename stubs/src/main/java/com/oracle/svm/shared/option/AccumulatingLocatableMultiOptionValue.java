// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import java.nio.file.Path;
import java.util.List;

/** A multi-valued option whose values from all places add up. */
public abstract class AccumulatingLocatableMultiOptionValue<T> extends LocatableMultiOptionValue<T> {
    protected AccumulatingLocatableMultiOptionValue(String delimiter, List<T> defaults) {
        super(delimiter, defaults);
    }

    public static final class Strings extends AccumulatingLocatableMultiOptionValue<String> {
        private Strings(String delimiter, List<String> defaults) {
            super(delimiter, defaults);
        }

        public static Strings buildWithCommaDelimiter(String... defaults) {
            return new Strings(",", list(defaults));
        }
    }

    public static final class Paths extends AccumulatingLocatableMultiOptionValue<Path> {
        private Paths(String delimiter, List<Path> defaults) {
            super(delimiter, defaults);
        }

        public static Paths buildWithCommaDelimiter(Path... defaults) {
            return new Paths(",", list(defaults));
        }

        public static Paths buildWithCustomDelimiter(String delimiter) {
            return new Paths(delimiter, List.of());
        }
    }
}
