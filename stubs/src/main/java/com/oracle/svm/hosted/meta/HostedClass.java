// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

public abstract class HostedClass extends HostedType {

    public boolean isEnum() {
        return false;
    }

    public String toJavaName(boolean arg0) {
        return null;
    }

    public String toJavaName() {
        return toJavaName(true);
    }
}
