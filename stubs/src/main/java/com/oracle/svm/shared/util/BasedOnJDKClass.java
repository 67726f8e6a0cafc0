// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

public class BasedOnJDKClass {

    public Object value() {
        return null;
    }

    public Object className() {
        return null;
    }

    public Object classNameProvider() {
        return null;
    }

    public Object innerClass() {
        return null;
    }

    public static class List<T> {
    }

    public static class NoClassNameProvider {
    }
}
