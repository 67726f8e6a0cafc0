// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

/** The collectors an image can have, by the name the --gc option takes. */
public enum GCOptionValue {
    G1("G1");

    private final String value;

    GCOptionValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
