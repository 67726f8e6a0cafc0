// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.deopt;

public class Deoptimizer {
    /** The stack that deoptimizing a run-time compiled frame needs below it; only a built image compiles at run time. */
    public static int getDeoptimizationFrameSize(jdk.graal.compiler.lir.framemap.FrameMap frameMap) {
        throw new UnsupportedOperationException("run-time compiled code exists only in a built image");
    }

    public enum StubType {
        NoDeoptStub;

        public boolean isInterpreterStub() {
            return false;
        }
    }
}
