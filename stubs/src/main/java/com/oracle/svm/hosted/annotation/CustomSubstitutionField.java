// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.annotation;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.ResolvedJavaField;

/** A field that a substitution type adds; it has no original and no offset until the layout gives one. */
public abstract class CustomSubstitutionField implements ResolvedJavaField {
    private final CustomSubstitutionType<?, ?> declaringType;

    public CustomSubstitutionField(CustomSubstitutionType<?, ?> declaringType) {
        this.declaringType = declaringType;
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return declaringType;
    }

    @Override
    public int getModifiers() {
        return 0;
    }

    @Override
    public int getOffset() {
        return -1;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public Annotation[] getAnnotations() {
        return new Annotation[0];
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return new Annotation[0];
    }
}
