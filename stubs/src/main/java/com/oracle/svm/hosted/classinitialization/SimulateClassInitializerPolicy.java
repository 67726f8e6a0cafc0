// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.classinitialization;

public class SimulateClassInitializerPolicy {

    public static class SimulateClassInitializerInlineScope {
        /** The elements of the arrays that the simulation allocated in this scope. */
        public long allocatedArrayLength;
    }
}
