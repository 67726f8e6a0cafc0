// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import java.util.List;

/** A multi-valued option whose last given values replace the earlier ones. */
public abstract class ReplacingLocatableMultiOptionValue<T> extends LocatableMultiOptionValue<T> {
    protected ReplacingLocatableMultiOptionValue(String delimiter, List<T> defaults) {
        super(delimiter, defaults);
    }

    public static final class DelimitedString extends ReplacingLocatableMultiOptionValue<String> {
        private DelimitedString(String delimiter, List<String> defaults) {
            super(delimiter, defaults);
        }

        public static DelimitedString buildWithCommaDelimiter(String... defaults) {
            return new DelimitedString(",", list(defaults));
        }
    }
}
