// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

public enum SubstrateCallingConventionKind {
    Java,
    ForwardReturnValue;
}
