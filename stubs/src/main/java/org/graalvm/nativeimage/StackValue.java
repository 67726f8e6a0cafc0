// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class StackValue {

    public static Object get(Class arg0) {
        return null;
    }

    public static Object get(int arg0) {
        return null;
    }
}
