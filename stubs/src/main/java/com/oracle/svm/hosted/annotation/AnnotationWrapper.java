// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

/** An element whose annotations are those of another element, its root. */
public interface AnnotationWrapper extends AnnotatedElement {
    AnnotatedElement getAnnotationRoot();

    @Override
    default <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        AnnotatedElement root = getAnnotationRoot();
        return root == null ? null : root.getAnnotation(annotationClass);
    }

    @Override
    default Annotation[] getAnnotations() {
        AnnotatedElement root = getAnnotationRoot();
        return root == null ? new Annotation[0] : root.getAnnotations();
    }

    @Override
    default Annotation[] getDeclaredAnnotations() {
        AnnotatedElement root = getAnnotationRoot();
        return root == null ? new Annotation[0] : root.getDeclaredAnnotations();
    }
}
