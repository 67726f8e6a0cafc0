// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

public class AccumulatingLocatableMultiOptionValue<T> {

    public Object values() {
        return null;
    }

    public Object getDelimiter() {
        return null;
    }

    public static int Paths;

    public static int Strings;

    public static class Paths {
    }

    public static class Strings {
    }
}
