// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

public class VMOperationControl {
    public static class VMOperationThread {
    }
}
