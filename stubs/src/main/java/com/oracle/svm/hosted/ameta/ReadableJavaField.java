// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.ameta;

import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;

public interface ReadableJavaField {

    /** Reads {@code field} of {@code receiver}: the builder's constant reflection does this. */
    static JavaConstant readFieldValue(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, ResolvedJavaField field, JavaConstant receiver) {
        // Always throws here; the builder's version returns the value.
        throw new UnsupportedOperationException("reading " + field + " needs the image builder's constant reflection");
    }

    JavaConstant readValue(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, JavaConstant receiver);

    boolean isValueAvailableBeforeAnalysis();

    boolean injectFinalForRuntimeCompilation();
}
