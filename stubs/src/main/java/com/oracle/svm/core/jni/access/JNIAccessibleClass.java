// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jni.access;

public class JNIAccessibleClass {

    public boolean isNegative() {
        return false;
    }

    public Class getClassObject() {
        return null;
    }
}
