// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle.api;

import com.oracle.truffle.compiler.TruffleCompiler;

/** The image's Truffle compiler. */
public interface SubstrateTruffleCompiler extends TruffleCompiler {
}
