// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

import org.graalvm.word.UnsignedWord;

public class UnsignedUtils {

    public static UnsignedWord min(UnsignedWord arg0, UnsignedWord arg1) {
        return null;
    }
}
