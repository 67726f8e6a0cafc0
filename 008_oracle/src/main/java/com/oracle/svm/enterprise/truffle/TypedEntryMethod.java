/*
 * Presents an existing SharedRuntimeMethod under its own name and SubstrateSignature and always
 * reports itself as static. The remaining overridden queries are answered by the wrapped delegate:
 * compiled code and image offsets, deoptimization data, inlining directives, annotations and debug
 * tables. As a result, the wrapper points at the delegate's code while describing a different call
 * shape to anyone reading getSignature or getSubstrateSignature. A wrapper equals its delegate and
 * shares its hash code, and getOriginal hands the delegate back.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.Uninterruptible;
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

/*
 * Typed method. This is a wrapper for SharedRuntimeMethod, which enables us to alter its
 * substrate signature.
 */
abstract class TypedEntryMethod implements SharedRuntimeMethod {
    /**
     * Name reported by getName and toString in place of the delegate's name.
     */
    final String methodName;
    /**
     * Signature served by both getSubstrateSignature and getSignature, replacing the delegate's.
     */
    final SubstrateSignature signature;
    final JavaConstant[] constants;
    final boolean entryFlag;
    /**
     * Target of every forwarded query; equals and hashCode also depend on it, so it must be
     * non-null.
     */
    final SharedRuntimeMethod delegate;
    SingletonHolder cache;

    /**
     * Fields are stored as given without checks; a null delegate only fails later, when a
     * forwarded method or hashCode is called.
     */
    TypedEntryMethod(String methodName, SubstrateSignature signature, JavaConstant[] constants, boolean entryFlag, SharedRuntimeMethod delegate) {
        this.methodName = methodName;
        this.signature = signature;
        this.constants = constants;
        this.entryFlag = entryFlag;
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return methodName;
    }

    @Override
    public int getModifiers() {
        // Fixed regardless of the delegate's modifiers, so callers treat the method as having no
        // receiver parameter.
        return Modifier.STATIC;
    }

    public SubstrateSignature getSubstrateSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object other) {
        // Matches itself or the exact delegate instance; any other wrapper, even around the same
        // delegate, is unequal.
        return other == this || other == delegate;
    }

    @Override
    public int hashCode() {
        // Uses the delegate's hash so that a wrapper and its delegate, which equals treats as
        // matching, land in the same hash bucket.
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return "TypedEntryMethod<" + methodName + ">";
    }

    /**
     * Entry-point status and calling convention come from the delegate, so only the signature,
     * name and modifiers differ from the wrapped method.
     */
    @Override
    public boolean isEntryPoint() {
        return delegate.isEntryPoint();
    }

    @Override
    public SubstrateCallingConventionKind getCallingConventionKind() {
        return delegate.getCallingConventionKind();
    }

    @Override
    public boolean hasCalleeSavedRegisters() {
        return delegate.hasCalleeSavedRegisters();
    }

    @Override
    public SharedMethod[] getImplementations() {
        return delegate.getImplementations();
    }

    @Override
    public boolean isDeoptTarget() {
        return delegate.isDeoptTarget();
    }

    @Override
    public boolean canDeoptimize() {
        return delegate.canDeoptimize();
    }

    @Override
    public int getVTableIndex() {
        return delegate.getVTableIndex();
    }

    @Override
    public Deoptimizer.StubType getDeoptStubType() {
        return delegate.getDeoptStubType();
    }

    @Override
    public boolean hasCodeOffsetInImage() {
        return delegate.hasCodeOffsetInImage();
    }

    @Override
    public int getCodeOffsetInImage() {
        return delegate.getCodeOffsetInImage();
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getDeoptOffsetInImage() {
        return delegate.getDeoptOffsetInImage();
    }

    @Override
    public byte[] getCode() {
        // Code bytes, size and image offsets are the delegate's, so the wrapper has no separate
        // compiled body of its own.
        return delegate.getCode();
    }

    @Override
    public int getCodeSize() {
        return delegate.getCodeSize();
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return delegate.getDeclaringClass();
    }

    @Override
    public int getMaxLocals() {
        return delegate.getMaxLocals();
    }

    @Override
    public int getMaxStackSize() {
        return delegate.getMaxStackSize();
    }

    @Override
    public boolean isSynthetic() {
        return delegate.isSynthetic();
    }

    @Override
    public boolean isVarArgs() {
        return delegate.isVarArgs();
    }

    @Override
    public boolean isBridge() {
        return delegate.isBridge();
    }

    @Override
    public boolean isDefault() {
        return delegate.isDefault();
    }

    @Override
    public boolean isClassInitializer() {
        return delegate.isClassInitializer();
    }

    @Override
    public boolean isConstructor() {
        return delegate.isConstructor();
    }

    @Override
    public boolean canBeStaticallyBound() {
        return delegate.canBeStaticallyBound();
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        return delegate.getExceptionHandlers();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        // Stack trace elements and bytecode positions refer to the delegate's code, not to the
        // wrapper's name.
        return delegate.asStackTraceElement(bci);
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        return delegate.getProfilingInfo(includeNormal, includeOSR);
    }

    @Override
    public void reprofile() {
        // Profiling state is shared with the delegate; reprofiling through the wrapper resets the
        // delegate's profile.
        delegate.reprofile();
    }

    @Override
    public ConstantPool getConstantPool() {
        return delegate.getConstantPool();
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        return delegate.getParameterAnnotations();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        return delegate.getGenericParameterTypes();
    }

    @Override
    public boolean canBeInlined() {
        return delegate.canBeInlined();
    }

    @Override
    public boolean hasNeverInlineDirective() {
        return delegate.hasNeverInlineDirective();
    }

    @Override
    public boolean shouldBeInlined() {
        return delegate.shouldBeInlined();
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        return delegate.getLineNumberTable();
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        return delegate.getLocalVariableTable();
    }

    @Override
    public Constant getEncoding() {
        return delegate.getEncoding();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        return delegate.isInVirtualMethodTable(resolved);
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        return delegate.getSpeculationLog();
    }

    @Override
    public boolean isAnnotationPresent(Class<? extends Annotation> aClass) {
        return delegate.isAnnotationPresent(aClass);
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> aClass) {
        return delegate.getAnnotation(aClass);
    }

    @Override
    public <T extends Annotation> T getDeclaredAnnotation(Class<T> aClass) {
        return delegate.getDeclaredAnnotation(aClass);
    }

    @Override
    public Annotation[] getAnnotations() {
        return delegate.getAnnotations();
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return delegate.getDeclaredAnnotations();
    }

    @Override
    public int getEncodedGraphStartOffset() {
        return delegate.getEncodedGraphStartOffset();
    }

    public SharedRuntimeMethod getOriginal() {
        return delegate;
    }

    @Override
    public Signature getSignature() {
        // Returns the substituted signature, never the delegate's JVMCI signature.
        return getSubstrateSignature();
    }
}
