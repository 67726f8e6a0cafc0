// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.c;

import org.graalvm.word.PointerBase;

/** The newer name of {@link com.oracle.svm.core.c.CGlobalData}. */
public class CGlobalData<T extends PointerBase> extends com.oracle.svm.core.c.CGlobalData<T> {
    protected CGlobalData(String symbolName) {
        super(symbolName);
    }
}
