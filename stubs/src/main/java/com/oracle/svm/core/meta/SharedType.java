// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import com.oracle.svm.core.hub.DynamicHub;

import jdk.vm.ci.meta.JavaKind;

import jdk.vm.ci.meta.ResolvedJavaField;

public interface SharedType {
    JavaKind getJavaKind();

    /** The kind the values are stored as, which differs from the Java kind for words. */
    JavaKind getStorageKind();


    boolean isInstanceClass();

    ResolvedJavaField[] getInstanceFields(boolean includeSuperclasses);

    ResolvedJavaField[] getStaticFields();

    /** The name in the form of Class.getName. */
    String toClassName();

    /**
     * Null here; the real type returns its hub.
     */
    default DynamicHub getHub() {
        return null;
    }

    default boolean isArray() {
        return false;
    }

    default Object getComponentType() {
        return null;
    }

    default int getTypeID() {
        return 0;
    }
}
