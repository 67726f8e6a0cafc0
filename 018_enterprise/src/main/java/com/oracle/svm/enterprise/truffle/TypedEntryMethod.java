/*
 * Describes a static method that stands in for the wrapped `original` runtime method. It carries
 * its own name, signature, constants array and boolean flag, and forwards almost every other query
 * unchanged to `original`. So code offsets, deoptimization data, annotations, profiling and
 * inlining answers all come from `original`, while `getName`, `getModifiers`, `getSignature` and
 * `toString` come from this object. For equality it treats itself and the exact `original`
 * instance as equal, and it hashes the same way `original` does. The mutable `entryCache` field is
 * the only state that is not fixed at construction.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.graal.meta.SubstrateSignature;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;
import jdk.vm.ci.meta.SpeculationLog;

/**
 * Declared abstract, so any `SharedRuntimeMethod` members not overridden here are left to
 * subclasses.
 */
abstract class TypedEntryMethod implements SharedRuntimeMethod {

    /**
     * Returned by `getName` and embedded in `toString`, in place of the original's name.
     */
    final String name;
    /**
     * Served by both `getSubstrateSignature` and `getSignature`, so callers never see the
     * original's signature through this object.
     */
    final SubstrateSignature signature;
    /**
     * Only stored here; no method in this class reads it.
     */
    final JavaConstant[] constants;
    /**
     * Only stored here; no method in this class reads it.
     */
    final boolean flagged;

    /**
     * Must be non-null, because `hashCode` and every forwarding method dereference it directly.
     */
    final SharedRuntimeMethod original;

    /**
     * Not final and never assigned in this class, so it stays null until other code sets it.
     */
    CompilerOptions entryCache;

    TypedEntryMethod(String name, SubstrateSignature signature, JavaConstant[] constants, boolean flagged, SharedRuntimeMethod original) {
        super();
        this.name = name;
        this.signature = signature;
        this.constants = constants;
        this.flagged = flagged;
        this.original = original;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getModifiers() {
        // Always reports static, whatever modifiers the original has.
        return Modifier.STATIC;
    }

    public SubstrateSignature getSubstrateSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses reference identity against `original` rather than calling `original.equals`, so
        // only that exact instance or this object compares equal.
        return obj == this || obj == original;
    }

    @Override
    public int hashCode() {
        // Reusing the original's hash keeps the contract with `equals`: both objects that `equals`
        // accepts (this and `original`) produce the same hash.
        return original.hashCode();
    }

    @Override
    public String toString() {
        return "TypedEntryMethod<" + name + ">";
    }

    /**
     * Every override from here to `getEncodedGraphStartOffset` forwards to `original` with the
     * same arguments and returns its result unchanged.
     */
    @Override
    public boolean isEntryPoint() {
        return original.isEntryPoint();
    }

    @Override
    public SubstrateCallingConventionKind getCallingConventionKind() {
        return original.getCallingConventionKind();
    }

    @Override
    public boolean hasCalleeSavedRegisters() {
        return original.hasCalleeSavedRegisters();
    }

    @Override
    public SharedMethod[] getImplementations() {
        return original.getImplementations();
    }

    @Override
    public boolean isDeoptTarget() {
        return original.isDeoptTarget();
    }

    @Override
    public boolean canDeoptimize() {
        return original.canDeoptimize();
    }

    @Override
    public int getVTableIndex() {
        return original.getVTableIndex();
    }

    @Override
    public Deoptimizer.StubType getDeoptStubType() {
        return original.getDeoptStubType();
    }

    @Override
    public boolean hasCodeOffsetInImage() {
        return original.hasCodeOffsetInImage();
    }

    @Override
    public int getCodeOffsetInImage() {
        return original.getCodeOffsetInImage();
    }

    @Override
    public int getDeoptOffsetInImage() {
        return original.getDeoptOffsetInImage();
    }

    @Override
    public byte[] getCode() {
        return original.getCode();
    }

    @Override
    public int getCodeSize() {
        return original.getCodeSize();
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return original.getDeclaringClass();
    }

    @Override
    public int getMaxLocals() {
        return original.getMaxLocals();
    }

    @Override
    public int getMaxStackSize() {
        return original.getMaxStackSize();
    }

    @Override
    public boolean isSynthetic() {
        return original.isSynthetic();
    }

    @Override
    public boolean isVarArgs() {
        return original.isVarArgs();
    }

    @Override
    public boolean isBridge() {
        return original.isBridge();
    }

    @Override
    public boolean isDefault() {
        return original.isDefault();
    }

    @Override
    public boolean isClassInitializer() {
        return original.isClassInitializer();
    }

    @Override
    public boolean isConstructor() {
        return original.isConstructor();
    }

    @Override
    public boolean canBeStaticallyBound() {
        return original.canBeStaticallyBound();
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        return original.getExceptionHandlers();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        // The frame is built by `original` from the bytecode index, so it reflects the original
        // rather than this object's own name.
        return original.asStackTraceElement(bci);
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        return original.getProfilingInfo(includeNormal, includeOSR);
    }

    @Override
    public void reprofile() {
        original.reprofile();
    }

    @Override
    public ConstantPool getConstantPool() {
        return original.getConstantPool();
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        return original.getParameterAnnotations();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        return original.getGenericParameterTypes();
    }

    @Override
    public boolean canBeInlined() {
        return original.canBeInlined();
    }

    @Override
    public boolean hasNeverInlineDirective() {
        return original.hasNeverInlineDirective();
    }

    @Override
    public boolean shouldBeInlined() {
        return original.shouldBeInlined();
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        return original.getLineNumberTable();
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        return original.getLocalVariableTable();
    }

    @Override
    public Constant getEncoding() {
        return original.getEncoding();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        return original.isInVirtualMethodTable(resolved);
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        return original.getSpeculationLog();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return (T) original.getAnnotation(annotationClass);
    }

    @Override
    public Annotation[] getAnnotations() {
        return original.getAnnotations();
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return original.getDeclaredAnnotations();
    }

    @Override
    public int getEncodedGraphStartOffset() {
        return original.getEncodedGraphStartOffset();
    }

    /**
     * Gives callers the wrapped method itself, for example to reach members this class does not
     * forward.
     */
    public SharedRuntimeMethod getOriginal() {
        return original;
    }

    /**
     * Unlike the forwarding methods, this answers with this object's own signature and not with
     * `original.getSignature()`.
     */
    @Override
    public Signature getSignature() {
        return getSubstrateSignature();
    }
}
