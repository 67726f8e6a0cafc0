// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import jdk.vm.ci.meta.ResolvedJavaType;
import org.graalvm.nativeimage.c.struct.CPointerTo;

public class AnnotationAccess {
    public static boolean isAnnotationPresent(ResolvedJavaType arg0, Class<CPointerTo> arg1) { return false; }

    /** The annotation of that type on the element, or null. */
    public static <T extends java.lang.annotation.Annotation> T getAnnotation(java.lang.reflect.AnnotatedElement element, Class<T> annotationType) {
        return element.getAnnotation(annotationType);
    }
}
