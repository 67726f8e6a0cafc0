// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jni.access;

public class JNIAccessibleClass {

    public boolean isNegative() {
        return false;
    }

    public Class getClassObject() {
        return null;
    }

    private final org.graalvm.collections.EconomicMap<CharSequence, JNIAccessibleField> fields = org.graalvm.collections.EconomicMap.create();

    /** The fields accessible through JNI, by name. */
    public org.graalvm.collections.UnmodifiableMapCursor<CharSequence, JNIAccessibleField> getFields() {
        return fields.getEntries();
    }
}
