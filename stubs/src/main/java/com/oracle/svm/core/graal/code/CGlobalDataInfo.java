// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import com.oracle.svm.core.c.CGlobalData;

/** What the builder knows of a piece of data of the image's data section. */
public final class CGlobalDataInfo {
    private final CGlobalData<?> data;

    public CGlobalDataInfo(CGlobalData<?> data) {
        this.data = data;
    }

    public CGlobalData<?> getData() {
        return data;
    }

    public boolean isSymbolReference() {
        return false;
    }

    public Object getOffset() {
        return null;
    }
}
