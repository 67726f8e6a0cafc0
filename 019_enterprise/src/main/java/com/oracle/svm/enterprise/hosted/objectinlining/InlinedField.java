/*
 * Presents two analysis fields, an outer field and a field of the object that field holds, as a
 * single ResolvedJavaField named outer_inner. Its type defaults to the inner field's type, and its
 * modifiers, synthetic flag and annotations come from the inner field, while its declaring class
 * comes from the outer field. readValue reads the value from a receiver through the whole chain,
 * where a link may itself be an InlinedField. readChain chooses a forward walk along inner links,
 * or a stack-based walk when the outer link is nested. An intermediate null object yields the
 * default constant for the field's kind.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.svm.hosted.ameta.ReadableJavaField;
import com.oracle.svm.hosted.annotation.AnnotationWrapper;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayDeque;
import java.util.Deque;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.debug.GraalError;

/**
 * A synthetic field that combines an outer field with a field of the object
 * held by the outer field, so that the inner value is read through the outer one.
 */
class InlinedField implements ReadableJavaField, AnnotationWrapper, ResolvedJavaField {
    private final AnalysisField outerField;
    private final AnalysisField innerField;
    private final JavaType type;
    private final String name;

    /**
     * A null type falls back to the inner field's underlying type; the name joins both names with
     * an underscore, so outer "config" and inner "port" give "config_port".
     */
    InlinedField(JavaType type, AnalysisField outerField, AnalysisField innerField) {
        this.outerField = outerField;
        this.innerField = innerField;
        this.type = (type == null ? innerField.wrapped.getType() : type);
        this.name = outerField.getName() + "_" + innerField.getName();

    }

    InlinedField(AnalysisField outerField, AnalysisField innerField) {
        this(null, outerField, innerField);
    }

    @Override
    public JavaType getType() {
        return type;
    }

    @Override
    public AnnotatedElement getAnnotationRoot() {
        // Annotations come from the inner field's underlying element, not from the outer field.
        return innerField.getWrapped();
    }

    @Override
    public int getModifiers() {
        return innerField.getModifiers();
    }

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

    @Override
    public ResolvedJavaType getDeclaringClass() {
        // Uses the outer field's declaring class, unwrapped from the analysis type to the JVMCI
        // type.
        return outerField.getDeclaringClass().getWrapped();
    }

    public AnalysisField getInnerField() {
        return innerField;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOuterName() {
        return outerField.getName();
    }

    public String getInnerName() {
        return innerField.getName();
    }

    //
    // Returns the field whose value holds the inlined object.
    //
    public AnalysisField getOuterField() {
        return outerField;
    }

    private boolean isNestedWrapper() {
        // True when the outer link is itself an inlined pair, that is, when nesting grows on the
        // outer side.
        return (outerField.wrapped instanceof InlinedField);
    }

    /**
     * Follows nesting along inner links: each step reads the current pair's outer field from the
     * current object and then moves to its inner field, until that inner field is a plain field,
     * which is read last. The field must be an InlinedField so the loop runs and inner is set. For
     * example, (A, (B, C)) reads A from the receiver, then B, then C.
     */
    private static JavaConstant readThroughChain(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, ResolvedJavaField field, JavaConstant receiver) {
        InlinedField inner_field;
        AnalysisField inner = null;
        AnalysisField outer;
        JavaConstant cur = receiver;
        ResolvedJavaField next = field;
        while (next instanceof InlinedField) {
            inner_field = (InlinedField)next;
            inner = inner_field.getInnerField();
            outer = inner_field.getOuterField();
            cur = ReadableJavaField.readFieldValue(metaAccess, classInitializationSupport, outer.wrapped, cur);
            if (cur.isNull()) {
                // a null intermediate object yields the default value of the field's kind
                return JavaConstant.defaultForKind(field.getJavaKind());
            }
            next = inner.wrapped;
        }
        return ReadableJavaField.readFieldValue(metaAccess, classInitializationSupport, inner.wrapped, cur);
    }

    /**
     * Follows nesting along outer links: it pushes each level's inner field while stepping to the
     * outer link, then pushes the plain field reached at the bottom, so the first pop is the field
     * read first. For example, ((P, I2), I1) pushes I1, I2 and P, then reads P from the receiver,
     * then I2, and finally I1 through inner.wrapped.
     */
    private static JavaConstant readThroughChainStack(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, ResolvedJavaField field, JavaConstant recv) {
        InlinedField inner_field = (InlinedField)field;
        AnalysisField inner;
        JavaConstant cur = recv;
        inner = inner_field.getInnerField();
        ResolvedJavaField next = field;
        Deque<ResolvedJavaField> stack = new ArrayDeque<>();
        while (next instanceof InlinedField) {
            AnalysisField outer = ((InlinedField)next).getOuterField();
            stack.push(((InlinedField)next).getInnerField().wrapped);
            next = outer.wrapped;
        }
        stack.push(next);
        next = stack.pop();
        while (!stack.isEmpty()) {
            cur = ReadableJavaField.readFieldValue(metaAccess, classInitializationSupport, next, cur);
            if (cur.isNull()) {
                // a null intermediate object yields the default value of the field's kind
                return JavaConstant.defaultForKind(field.getJavaKind());
            }
            next = stack.pop();
        }

        return ReadableJavaField.readFieldValue(metaAccess, classInitializationSupport, inner.wrapped, cur);
    }

    public JavaConstant readChain(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, ResolvedJavaField field, JavaConstant receiver) {
        // depending on the type of (nested) inlining, choose an iterative walking method:
        JavaConstant ret = null;
        // Only the top level's outer link decides which walk is used.
        if (((InlinedField)field).isNestedWrapper()) {
            ret = readThroughChainStack(metaAccess, classInitializationSupport, field, receiver);
        } else {
            ret = readThroughChain(metaAccess, classInitializationSupport, field, receiver);
        }
        return ret;

    }

    @Override
    public JavaConstant readValue(MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport, JavaConstant receiver) {
        return readChain(metaAccess, classInitializationSupport, this, receiver);
    }

    @Override
    public boolean isValueAvailableBeforeAnalysis() {
        return false;
    }

    @Override
    public boolean injectFinalForRuntimeCompilation() {
        return false;
    }
}
