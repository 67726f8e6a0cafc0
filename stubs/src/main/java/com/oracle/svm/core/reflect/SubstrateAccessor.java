// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.reflect;

import java.lang.reflect.Executable;

/** Calls a method or constructor for reflection; it keeps the member it calls. */
public class SubstrateAccessor {
    private final Executable member;

    public SubstrateAccessor(Executable member) {
        this.member = member;
    }

    public Executable getMember() {
        return member;
    }
}
