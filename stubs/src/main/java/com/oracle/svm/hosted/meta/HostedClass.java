// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

public class HostedClass {

    public boolean isEnum() {
        return false;
    }

    public String toJavaName(boolean arg0) {
        return null;
    }
}
