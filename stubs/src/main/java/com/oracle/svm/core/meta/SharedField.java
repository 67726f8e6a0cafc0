// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;

/** A field as the builder lays it out. */
public interface SharedField extends ResolvedJavaField {
    /** The field's offset in its object, or a negative number when it has none. */
    int getLocation();

    boolean isWritten();

    boolean isAccessed();

    /** The kind in which the field is stored. */
    JavaKind getStorageKind();
}
