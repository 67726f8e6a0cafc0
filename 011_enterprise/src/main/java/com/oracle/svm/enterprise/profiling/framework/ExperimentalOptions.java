/*
 * Holds the set of enabled experimental profiling options in an EnumSet: none() gives an empty
 * set, so hasEnabled answers false for every value, and hasEnabled is a plain membership test.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.util.EnumSet;

public record ExperimentalOptions(EnumSet<ExperimentalOptions.Values> enabledExperimentalOptions) {
    public static ExperimentalOptions none() {
        return new ExperimentalOptions(EnumSet.noneOf(ExperimentalOptions.Values.class));
    }

    public boolean hasEnabled(ExperimentalOptions.Values experimentalOption) {
        return enabledExperimentalOptions.contains(experimentalOption);
    }

    public enum Values {
        Instanceof,
        Timestamps,
        ObjectAccesses
    }
}
