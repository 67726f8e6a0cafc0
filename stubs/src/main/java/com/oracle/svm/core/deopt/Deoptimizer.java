// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.deopt;

public class Deoptimizer {
    public enum StubType {
        NoDeoptStub;

        public boolean isInterpreterStub() {
            return false;
        }
    }
}
