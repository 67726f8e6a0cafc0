// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

public class SubstrateUtil {

    public static boolean HOSTED;

    public static Object cast(Object arg0, Class arg1) {
        return null;
    }
}
