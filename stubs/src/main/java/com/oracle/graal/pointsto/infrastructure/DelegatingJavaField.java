// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;

/**
 * A field of the analysis or of the hosted universe, which answers for the field it wraps all that
 * does not name the types of its own universe.
 */
public interface DelegatingJavaField extends ResolvedJavaField {
    /** The field this one wraps. */
    ResolvedJavaField getWrapped();

    @Override
    default String getName() {
        return getWrapped().getName();
    }

    @Override
    default JavaKind getJavaKind() {
        return getWrapped().getJavaKind();
    }

    @Override
    default int getModifiers() {
        return getWrapped().getModifiers();
    }

    @Override
    default int getOffset() {
        return getWrapped().getOffset();
    }

    @Override
    default boolean isInternal() {
        return getWrapped().isInternal();
    }

    @Override
    default boolean isSynthetic() {
        return getWrapped().isSynthetic();
    }

    @Override
    default <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return getWrapped().getAnnotation(annotationClass);
    }

    @Override
    default Annotation[] getAnnotations() {
        return getWrapped().getAnnotations();
    }

    @Override
    default Annotation[] getDeclaredAnnotations() {
        return getWrapped().getDeclaredAnnotations();
    }
}
