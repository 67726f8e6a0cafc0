/*
 * Makes JNI treat String as having an array layout while string inlining is on. Every other case
 * is answered by the superclass.
 */
package com.oracle.svm.enterprise.jni;

import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.jni.JNISupport;

public class StringJniSupport extends JNISupport {
    @Override
    public boolean isArrayLayout(Class<?> clazz) {
        return (DebugOptions.useStringInlining() && clazz.equals(String.class)) || super.isArrayLayout(clazz);
    }
}
