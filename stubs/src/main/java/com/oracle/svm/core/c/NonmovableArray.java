// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

import org.graalvm.word.PointerBase;

/** An array in memory that the collector never moves, reached by its address. */
public interface NonmovableArray<T> extends PointerBase {
}
