// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

public class AccumulatingLocatableMultiOptionValue<T> {
    public static class Paths {
    }

    public static class Strings {
    }
}
