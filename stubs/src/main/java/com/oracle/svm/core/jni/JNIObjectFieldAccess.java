// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jni;

public class JNIObjectFieldAccess {

    protected Object getObjectField0(Object obj, long offset) {
        // Null here, not the field's value.
        return null;
    }
}
