// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.thread;

public class VMThreadMTFeature {
    public Object offsetOf(Object arg0) { return null; }
}
