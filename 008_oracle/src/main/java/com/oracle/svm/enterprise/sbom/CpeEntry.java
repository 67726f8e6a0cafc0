package com.oracle.svm.enterprise.sbom;

/** One CPE 2.3 name of a component, ordered by its text. */
public final class CpeEntry implements Comparable<CpeEntry> {
    private final String value;

    public CpeEntry(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(CpeEntry other) {
        // equals is not overridden, so two entries with the same text compare as 0 but are not
        // equal under equals.
        return value.compareTo(other.value);
    }
}
