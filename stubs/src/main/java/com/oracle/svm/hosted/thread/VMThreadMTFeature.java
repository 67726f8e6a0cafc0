// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.thread;

public class VMThreadMTFeature implements org.graalvm.nativeimage.hosted.Feature {
    public Object offsetOf(Object arg0) { return null; }
}
