/*
 * Describes a synthetic public field, named after an original field plus a "_state" suffix, whose
 * build-time value is computed from the original field. That original field is read on the same
 * receiver, and the result becomes a byte constant: 0 when the value is null and 1 otherwise. The
 * field is declared by the original field's declaring class and reports the owner type as its
 * type. It has no assigned offset, so callers must not ask for one.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.ameta.ReadableJavaField;
import com.oracle.svm.hosted.annotation.AnnotationWrapper;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.debug.GraalError;

class NullStateField implements ReadableJavaField, AnnotationWrapper, ResolvedJavaField {

    private final AnalysisField originalField;
    private final AnalysisType ownerType;

    NullStateField(AnalysisType ownerType, AnalysisField originalField) {
        this.ownerType = ownerType;
        this.originalField = originalField;
    }

    @Override
    public String getName() {
        return originalField.getName() + "_state";
    }

    @Override
    public JavaType getType() {
        // Reports the wrapped owner type as its type, although the values it produces are byte
        // constants.
        return ownerType.getWrapped();
    }

    @Override
    public AnnotatedElement getAnnotationRoot() {
        return null;
    }

    @Override
    public int getModifiers() {
        return Modifier.PUBLIC;
    }

    @Override
    public int getOffset() {
        // No offset exists for this field, so any request for one is treated as an error.
        throw GraalError.shouldNotReachHere();
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public boolean isSynthetic() {
        return true;
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return originalField.wrapped.getDeclaringClass();
    }

    public AnalysisField getOriginalField() {
        return originalField;
    }

    @SuppressWarnings("unused")
    public JavaConstant computeNullState(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, ResolvedJavaField nullState, JavaConstant receiver) {
        // nullState must be a NullStateField, because it is cast to one. The value is read from
        // that field's original field, which need not be this instance's.
        JavaConstant value = ReadableJavaField.readFieldValue(metaAccess, classInitializationSupport, ((NullStateField) nullState).getOriginalField().wrapped, receiver);
        return value.isNull() ? JavaConstant.forByte((byte) 0) : JavaConstant.forByte((byte) 1);
    }

    @SuppressWarnings("unused")
    public JavaConstant readValue(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, JavaConstant receiver) {
        // Passes itself as nullState, so the value comes from this field's own original field.
        return computeNullState(metaAccess, classInitializationSupport, this, receiver);
    }

    @Override
    public boolean isValueAvailableBeforeAnalysis() {
        // The value depends on the receiver's original field, so it is only read after analysis.
        return false;
    }

    @Override
    public boolean injectFinalForRuntimeCompilation() {
        return false;
    }

}
