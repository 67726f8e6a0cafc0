// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

public class ElementInfo {
    public void accept(Object arg0) {}
}
