// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

import org.graalvm.word.PointerBase;

/** A piece of data in the image's data section; its address exists only in a built image. */
public class CGlobalData<T extends PointerBase> {
    public final String symbolName;

    protected CGlobalData(String symbolName) {
        this.symbolName = symbolName;
    }

    public T get() {
        throw new UnsupportedOperationException("the address of " + symbolName + " exists only in a built image");
    }
}
