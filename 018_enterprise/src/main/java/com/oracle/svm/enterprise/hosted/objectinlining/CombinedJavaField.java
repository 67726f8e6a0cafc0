package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.svm.core.meta.ReadableJavaField;
import com.oracle.svm.hosted.c.GraalAccess;

import java.lang.annotation.Annotation;
import java.util.ArrayDeque;
import java.util.Deque;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.debug.GraalError;
import org.graalvm.util.GuardedAnnotationAccess;

/**
 * Field that combines an outer field with an inner field that is read from the value of the outer
 * field, corresponding to an access like {@code a.b}.
 * <p>
 * CombinedJavaFields may be nested, which allows to express accesses such as {@code a.b.c}.
 */
class CombinedJavaField implements ReadableJavaField, ResolvedJavaField {
    private final AnalysisField outerField;
    private final AnalysisField innerField;
    private final JavaType fieldType;
    private final String combinedName;

    /**
     * The combined name joins the outer and inner names with an underscore. For example, outer "a"
     * and inner "b" give "a_b".
     */
    CombinedJavaField(JavaType type, AnalysisField outerField, AnalysisField innerField) {
        this.outerField = outerField;
        this.innerField = innerField;
        /*
         * Use the provided type, if any, instead of the type of the wrapped inner field.
         */
        this.fieldType = type == null ? innerField.wrapped.getType() : type;
        this.combinedName = outerField.getName() + "_" + innerField.getName();
    }

    CombinedJavaField(AnalysisField outerField, AnalysisField field) {
        this(null, outerField, field);
    }

    /**
     * This is the explicit type if one was given, otherwise the wrapped inner field's type.
     */
    @Override
    public JavaType getType() {
        return fieldType;
    }

    /**
     * Annotations, modifiers and the synthetic flag come from the inner field, while the declaring
     * class comes from the outer field.
     */
    @Override
    public Annotation[] getAnnotations() {
        return GuardedAnnotationAccess.getAnnotations(innerField);
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return GuardedAnnotationAccess.getDeclaredAnnotations(innerField);
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return GuardedAnnotationAccess.getAnnotation(innerField, annotationClass);
    }

    @Override
    public int getModifiers() {
        return innerField.getModifiers();
    }

    /**
     * A combined field has no single memory offset, so asking for one is an error.
     */
    @Override
    public int getOffset() {
        throw GraalError.shouldNotReachHere();
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public boolean isSynthetic() {
        return innerField.isSynthetic();
    }

    /**
     * Returns the underlying type below the outer field's analysis type.
     */
    @Override
    public ResolvedJavaType getDeclaringClass() {
        return outerField.getDeclaringClass().getWrapped();
    }

    public AnalysisField getInnerField() {
        return innerField;
    }

    @Override
    public String getName() {
        return combinedName;
    }

    public String getOuterFieldName() {
        return outerField.getName();
    }

    public String getInnerFieldName() {
        return innerField.getName();
    }

    public AnalysisField getOuterField() {
        return outerField;
    }

    /**
     * Return true when the outer field of this combined field is itself a combined field.
     */
    private boolean hasNestedCombinedOuter() {
        return outerField.wrapped instanceof CombinedJavaField;
    }

    /**
     * Handles chains that nest only through the inner side, such as a.(b.c). Each step reads the
     * outer field from the current receiver and then descends into the inner field.
     */
    private static JavaConstant readNestedConstant(MetaAccessProvider metaAccess, ConstantReflectionProvider constantReflection, ResolvedJavaField resolvedField, JavaConstant receiver) {
        AnalysisField innerField = null;
        JavaConstant innerReceiver = receiver;
        ResolvedJavaField field = resolvedField;
        // innerField stays null only if resolvedField is not combined. The final read would then
        // fail, so callers must pass a CombinedJavaField.
        while (field instanceof CombinedJavaField) {
            innerField = ((CombinedJavaField) field).getInnerField();
            innerReceiver = ReadableJavaField.readFieldValue(metaAccess, constantReflection, ((CombinedJavaField) field).getOuterField().wrapped, innerReceiver);
            /*
             * A null value along the chain yields the default value of the field's kind.
             */
            if (innerReceiver.isNull()) {
                // The default comes from the kind of the whole combined field, not of the step
                // where null was met. For example, an int-typed chain returns 0.
                return JavaConstant.defaultForKind(resolvedField.getJavaKind());
            }
            field = innerField.wrapped;
        }
        return ReadableJavaField.readFieldValue(metaAccess, constantReflection, innerField.wrapped, innerReceiver);

    }

    /**
     * Handles nesting through the outer side, such as (a.b).c. The chain is flattened into a stack
     * so that reads run outermost first.
     */
    private static JavaConstant readDeeplyNestedConstant(MetaAccessProvider metaAccess, ConstantReflectionProvider constantReflection, ResolvedJavaField resolvedField, JavaConstant receiver) {
        JavaConstant innerReceiver = receiver;
        AnalysisField innerField = ((CombinedJavaField) resolvedField).getInnerField();

        /*
         * The outer-field values must be read in the proper order, outer-most first, down to the
         * inner-most field. To preserve this order while unpacking the nested CombinedJavaFields, a
         * Deque is used.
         */
        ResolvedJavaField field = resolvedField;
        Deque<ResolvedJavaField> fieldsInReadingOrder = new ArrayDeque<>();
        AnalysisField outerField;
        // Each pushed inner field lands above the fields pushed earlier, so the innermost outer
        // field ends up on top once the base field is pushed.
        while (field instanceof CombinedJavaField) {
            outerField = ((CombinedJavaField) field).getOuterField();
            fieldsInReadingOrder.push(((CombinedJavaField) field).getInnerField().wrapped);
            field = outerField.wrapped;
        }
        fieldsInReadingOrder.push(field);
        // The last element is not read inside the loop. The final read below uses the top-level
        // inner field, which was pushed first.
        field = fieldsInReadingOrder.pop();
        while (!fieldsInReadingOrder.isEmpty()) {
            innerReceiver = ReadableJavaField.readFieldValue(metaAccess, constantReflection, field, innerReceiver);
            if (innerReceiver.isNull()) {
                return JavaConstant.defaultForKind(resolvedField.getJavaKind());
            }
            field = fieldsInReadingOrder.pop();
        }
        return ReadableJavaField.readFieldValue(metaAccess, constantReflection, innerField.wrapped, innerReceiver);
    }

    /*
     * Reads the value of a (possibly nested) combined field from the given receiver.
     */
    public JavaConstant readNestedValue(MetaAccessProvider metaAccess, ConstantReflectionProvider constantReflection, ResolvedJavaField resolvedField, JavaConstant receiver) {
        // The cast requires resolvedField to be a CombinedJavaField. Only the top-level outer
        // field decides which strategy is used.
        if (((CombinedJavaField) resolvedField).hasNestedCombinedOuter()) {
            return readDeeplyNestedConstant(metaAccess, constantReflection, resolvedField, receiver);
        } else {
            return readNestedConstant(metaAccess, constantReflection, resolvedField, receiver);
        }
    }

    @Override
    public JavaConstant readValue(MetaAccessProvider metaAccess, JavaConstant receiver) {
        return readNestedValue(metaAccess, GraalAccess.getOriginalProviders().getConstantReflection(), this, receiver);
    }

    /**
     * Values are read through the whole chain, so they must not be folded as if this were a plain
     * field.
     */
    @Override
    public boolean allowConstantFolding() {
        return false;
    }

    @Override
    public boolean injectFinalForRuntimeCompilation() {
        return false;
    }
}
