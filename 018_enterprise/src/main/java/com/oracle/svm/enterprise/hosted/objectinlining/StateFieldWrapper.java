/*
 * Presents a synthetic byte field, named after a base field with a "_state" suffix, whose value is
 * derived from the base field rather than stored. Reading it against an object constant reads the
 * base field's underlying value from that object, then maps null to 0 and any other value to 1. It
 * has no offset and declares no annotations, and it turns off constant folding and the final
 * injection for runtime compilation.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.meta.ReadableJavaField;
import com.oracle.svm.hosted.c.GraalAccess;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.debug.GraalError;

/**
 * Synthetic state field that reads as 1 when the base field holds a non-null value and as 0
 * otherwise.
 */
class StateFieldWrapper implements ReadableJavaField, ResolvedJavaField {
    private final AnalysisField baseField;
    private final AnalysisType ownerType;

    StateFieldWrapper(AnalysisType ownerType, AnalysisField baseField) {
        this.ownerType = ownerType;
        this.baseField = baseField;
    }

    public String getName() {
        return baseField.getName() + "_state";
    }

    @Override
    public JavaType getType() {
        // Reports byte as this field's type, matching the 0/1 state value.
        return GraalAccess.getOriginalProviders().getMetaAccess().lookupJavaType(byte.class);
    }

    @Override
    public Annotation[] getAnnotations() {
        return new Annotation[0];
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return new Annotation[0];
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public int getModifiers() {
        // 1 is the value of the public modifier bit in java.lang.reflect.Modifier, so the field
        // reports itself as public and nothing else.
        return 1;
    }

    @Override
    public int getOffset() {
        // There is no storage behind this field, so asking for its offset raises an error.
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
        // Reports the declaring class of the base field's underlying field, not ownerType.
        return baseField.wrapped.getDeclaringClass();
    }

    public AnalysisField getBaseField() {
        return baseField;
    }

    public JavaConstant computeStateValue(MetaAccessProvider provider, ConstantReflectionProvider constantReflectionProvider, ResolvedJavaField field, JavaConstant constant) {
        // The field argument must be a StateFieldWrapper; the base field is read from constant,
        // which is the object holding that base field.
        JavaConstant value = ReadableJavaField.readFieldValue(provider, constantReflectionProvider, ((StateFieldWrapper) field).getBaseField().wrapped, constant);
        return value.isNull() ? JavaConstant.forByte((byte) 0) : JavaConstant.forByte((byte) 1);
    }

    @Override
    public JavaConstant readValue(MetaAccessProvider metaAccessProvider, JavaConstant reason) {
        // Passes this wrapper, and the reason constant as the object to read from, using the
        // original providers' constant reflection.
        return computeStateValue(metaAccessProvider, GraalAccess.getOriginalProviders().getConstantReflection(), this, reason);
    }

    @Override
    public boolean allowConstantFolding() {
        // Returning false keeps compilers from folding reads of this field into constants.
        return false;
    }

    @Override
    public boolean injectFinalForRuntimeCompilation() {
        return false;
    }
}
