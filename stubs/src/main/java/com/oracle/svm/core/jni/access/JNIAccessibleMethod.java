// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jni.access;

public class JNIAccessibleMethod {

    private int modifiers;

    public int getModifiers() {
        return modifiers;
    }

    private Class<?> declaringClassObject;

    public Class<?> getDeclaringClassObject() {
        return declaringClassObject;
    }
}
