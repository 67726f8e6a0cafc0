// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

public class SubstrateUtil {

    public static boolean HOSTED;

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj, Class<T> toType) {
        return (T) obj;
    }
}
