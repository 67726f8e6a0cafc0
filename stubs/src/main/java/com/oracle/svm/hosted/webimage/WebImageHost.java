// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage;

import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import jdk.graal.compiler.options.OptionValues;

/** The host VM of a web image build. */
public class WebImageHost extends SVMHost {
    public WebImageHost(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport, AnnotationSubstitutionProcessor annotationSubstitutions,
                    MissingRegistrationSupport missingRegistrationSupport) {
        super(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }
}
