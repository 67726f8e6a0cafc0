// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.substitute;

import com.oracle.svm.hosted.ameta.FieldValueInterceptionSupport;

public class AnnotationSubstitutionProcessor {

    public void init(FieldValueInterceptionSupport newFieldValueInterceptionSupport) {
    }
}
