// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.isolated;

import org.graalvm.word.PointerBase;

/** A handle to an object of the compiler isolate; it is a word, not the object. */
public interface CompilerHandle<T> extends PointerBase {
}
