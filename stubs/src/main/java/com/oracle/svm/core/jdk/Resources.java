// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

public class Resources {

    public static Object createStorageKey(ClassLoader arg0, Module arg1, String arg2) {
        return null;
    }

    public static class ModuleResourceKey {
    }
}
