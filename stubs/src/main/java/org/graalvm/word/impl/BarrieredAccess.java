// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word.impl;

public class BarrieredAccess {

    public static Object readObject(Object arg0, int arg1) {
        return null;
    }
}
