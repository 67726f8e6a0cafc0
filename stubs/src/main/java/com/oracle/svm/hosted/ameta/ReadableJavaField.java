// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.ameta;

import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;

public interface ReadableJavaField {
    static JavaConstant readFieldValue(MetaAccessProvider arg0, ClassInitializationSupport arg1, JavaConstant arg2, JavaConstant arg3) { return null; }
}
