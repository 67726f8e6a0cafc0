// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jni.access;

public class JNIAccessibleMethod {

    public Object getModifiers() {
        return null;
    }

    public Object getDeclaringClassObject() {
        return null;
    }
}
