// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.substitute;

import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import jdk.vm.ci.meta.MetaAccessProvider;

import com.oracle.svm.hosted.ameta.FieldValueInterceptionSupport;

public class AnnotationSubstitutionProcessor {
    public AnnotationSubstitutionProcessor(ImageClassLoader arg0, MetaAccessProvider arg1, ClassInitializationSupport arg2) {
    }


    public void init(FieldValueInterceptionSupport newFieldValueInterceptionSupport) {
    }
}
