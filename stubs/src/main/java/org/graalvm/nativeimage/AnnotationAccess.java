// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import jdk.vm.ci.meta.ResolvedJavaType;

public class AnnotationAccess {

    /** The annotation of that type on the element, or null. */
    public static <T extends java.lang.annotation.Annotation> T getAnnotation(java.lang.reflect.AnnotatedElement element, Class<T> annotationType) {
        return element.getAnnotation(annotationType);
    }

    public static boolean isAnnotationPresent(java.lang.reflect.AnnotatedElement element, Class<? extends java.lang.annotation.Annotation> annotationType) {
        return element.isAnnotationPresent(annotationType);
    }
}
