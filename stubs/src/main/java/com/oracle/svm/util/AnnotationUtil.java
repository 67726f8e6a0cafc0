// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

import com.oracle.svm.core.code.FactoryMethodMarker;
import jdk.vm.ci.meta.ResolvedJavaType;

public class AnnotationUtil {

    /** The element's annotation of the class, or null when it has none. */
    public static <T extends Annotation> T getAnnotation(Object element, Class<T> annotationClass) {
        return element instanceof AnnotatedElement a ? a.getAnnotation(annotationClass) : null;
    }

    /**
     * Always false in this stub, where the builder's reports whether the element has the
     * annotation.
     */
    public static boolean isAnnotationPresent(Object arg0, Class arg1) {
        return false;
    }
}
