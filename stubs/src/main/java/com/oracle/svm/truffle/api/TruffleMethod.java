// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle.api;

import com.oracle.truffle.compiler.PartialEvaluationMethodInfo;

/** A method of the image that partial evaluation may meet, with how it treats it. */
public interface TruffleMethod {
    PartialEvaluationMethodInfo getTruffleMethodInfo();
}
