// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.isolated;

import org.graalvm.word.PointerBase;

import jdk.graal.compiler.word.Word;

/** Handles between isolates. */
public final class IsolatedHandles {

    private IsolatedHandles() {
    }

    /** The handle of no object. */
    public static <T extends PointerBase> T nullHandle() {
        return Word.nullPointer();
    }
}
