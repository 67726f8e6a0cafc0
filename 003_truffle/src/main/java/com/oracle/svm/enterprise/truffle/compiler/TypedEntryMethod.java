/*
 * Wraps an existing runtime method so it can be presented under its own name with a different,
 * typed SubstrateSignature. Almost every query is forwarded to the wrapped original, so code
 * location, inlining, deoptimization, profiling, debug tables and annotations all match it. The
 * wrapper answers only a few queries itself: its name, its signature, a static modifier, false for
 * forceIndirectCall, and its toString. Equality and hashing are tied to the original, so the
 * wrapper and the method it wraps collide as hash keys. TypedEntryInstalledMethod extends it with
 * a reference to installed code.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.code.ImageCodeInfo;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.graal.meta.SubstrateSignature;
import com.oracle.svm.truffle.api.TruffleMethod;
import com.oracle.truffle.compiler.PartialEvaluationMethodInfo;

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

abstract class TypedEntryMethod implements SharedRuntimeMethod, TruffleMethod {

    final String name;
    final SubstrateSignature signature;
    final JavaConstant[] constants;
    final boolean isIndirect;
    /**
     * Target of every delegating query below; it must be non-null, because hashCode and each
     * delegate dereference it, and it must implement TruffleMethod for getTruffleMethodInfo to
     * work.
     */
    final SharedRuntimeMethod original;
    BoxedArgumentsNode methodInfo;

    TypedEntryMethod(String name, SubstrateSignature signature, JavaConstant[] constants, boolean isIndirect, SharedRuntimeMethod original) {
        this.name = name;
        this.signature = signature;
        this.constants = constants;
        this.isIndirect = isIndirect;
        this.original = original;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getModifiers() {
        // Always static, whatever modifiers the original reports.
        return Modifier.STATIC;
    }

    public SubstrateSignature getTypedSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to itself or to the exact original instance, compared by identity rather than
        // by original.equals; with the shared hash, a hash lookup using the wrapper as key finds
        // an entry stored under the original, while the reverse lookup depends on the original's
        // own equals.
        return (o == this || o == original);
    }

    @Override
    public int hashCode() {
        // Uses the original's hash so that the equality above stays consistent with hashing.
        return original.hashCode();
    }

    @Override
    public String toString() {
        return "TypedEntryMethod<" + name + ">";
    }

    @Override
    public boolean isEntryPoint() {
        // From here on, answers come from the original, so the wrapper behaves like it for
        // entry-point status, calling convention, deoptimization and safepoint handling.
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
    public boolean isUninterruptible() {
        return original.isUninterruptible();
    }

    @Override
    public boolean needSafepointCheck() {
        return original.needSafepointCheck();
    }

    @Override
    public boolean isForeignCallTarget() {
        return original.isForeignCallTarget();
    }

    @Override
    public boolean isSnippet() {
        return original.isSnippet();
    }

    @Override
    public PartialEvaluationMethodInfo getTruffleMethodInfo() {
        // Casts the original, so a wrapper around a method that is not a TruffleMethod throws
        // ClassCastException here.
        return ((TruffleMethod) original).getTruffleMethodInfo();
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
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public ImageCodeInfo getImageCodeInfo() {
        return original.getImageCodeInfo();
    }

    @Override
    public boolean hasImageCodeOffset() {
        return original.hasImageCodeOffset();
    }

    @Override
    public int getImageCodeOffset() {
        return original.getImageCodeOffset();
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getImageCodeDeoptOffset() {
        return original.getImageCodeDeoptOffset();
    }

    public boolean forceIndirectCall() {
        // Answered locally as false instead of asking the original.
        return false;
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
    public boolean isDeclared() {
        return original.isDeclared();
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
        // Bytecode-level data such as exception handlers, stack trace positions and line and
        // variable tables come from the original, so positions in the typed entry are reported as
        // the original's.
        return original.getExceptionHandlers();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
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
    public boolean isInVirtualMethodTable(ResolvedJavaType type) {
        return original.isInVirtualMethodTable(type);
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        // Compilations that go through the wrapper share the original's speculation log.
        return original.getSpeculationLog();
    }

    @Override
    public boolean isAnnotationPresent(Class<? extends Annotation> annotationClass) {
        return original.isAnnotationPresent(annotationClass);
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return original.getAnnotation(annotationClass);
    }

    @Override
    public <T extends Annotation> T getDeclaredAnnotation(Class<T> annotationClass) {
        return original.getDeclaredAnnotation(annotationClass);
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
        // Returns the original's offset, so reading the encoded graph through the wrapper yields
        // the original's graph.
        return original.getEncodedGraphStartOffset();
    }

    public SharedRuntimeMethod getOriginal() {
        // The unwrapped method itself, the instance that equals matches by identity.
        return original;
    }

    @Override
    public Signature getSignature() {
        // The only signature callers see is the typed one, not the original's, so parameter counts
        // and types may differ from the original method.
        return getTypedSignature();
    }
}
