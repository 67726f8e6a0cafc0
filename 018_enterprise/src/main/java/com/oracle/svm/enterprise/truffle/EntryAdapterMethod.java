/*
 * Describes a static method on SubstrateEnterpriseOptimizedCallTarget whose Graal graph is built
 * by hand for runtime compilation. It supplies a name, a signature and a declaring type, and
 * answers the compiler's metadata queries. Queries about image code, virtual dispatch, profiling,
 * constant pools, speculation or encoded graphs throw VMError. Most remaining queries return fixed
 * answers: never inlinable, no deopt stub, no callee-saved registers, no annotations, and no line
 * or local variable tables.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.graal.GraalSupport;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;
import jdk.vm.ci.meta.SpeculationLog;

/**
 * Static adapter method declared on {@link SubstrateEnterpriseOptimizedCallTarget}; it exists only
 * for runtime compilation and is not part of the native image.
 */
class EntryAdapterMethod implements SharedRuntimeMethod {

    private final String methodName;
    private final Signature methodSignature;
    private final ResolvedJavaType declaringType;

    EntryAdapterMethod(String methodName, Signature methodSignature) {
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        // Resolved once here through the runtime Graal configuration, so that configuration must
        // be available whenever an adapter is constructed.
        declaringType = GraalSupport.getRuntimeConfig().getProviders().getMetaAccess().lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class);
    }

    @Override
    public String getName() {
        return methodName;
    }

    @Override
    public int getModifiers() {
        // Reports the static bit and no other modifier bits.
        return Modifier.STATIC;
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return declaringType;
    }

    @Override
    public Signature getSignature() {
        return methodSignature;
    }

    @Override
    public boolean isEntryPoint() {
        return false;
    }

    @Override
    public boolean hasCalleeSavedRegisters() {
        return false;
    }

    @Override
    public SharedMethod[] getImplementations() {
        throw VMError.shouldNotReachHere("There are no virtual calls to this method that might need resolution");
    }

    @Override
    public boolean isDeoptTarget() {
        return false;
    }

    @Override
    public boolean canDeoptimize() {
        return false;
    }

    @Override
    public int getVTableIndex() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public Deoptimizer.StubType getDeoptStubType() {
        return Deoptimizer.StubType.NoDeoptStub;
    }

    @Override
    public boolean hasCodeOffsetInImage() {
        throw VMError.shouldNotReachHere("Used for runtime compilation only, adapters are not in the native image");
    }

    @Override
    public int getCodeOffsetInImage() {
        throw VMError.shouldNotReachHere("Used for runtime compilation only, adapters are not in the native image");
    }

    @Override
    public int getDeoptOffsetInImage() {
        // Unlike the image code offset queries, this returns 0 rather than throwing.
        return 0;
    }

    @Override
    public byte[] getCode() {
        // There is no bytecode behind this method; getCodeSize matches this by answering 0.
        return null;
    }

    @Override
    public int getCodeSize() {
        return 0;
    }

    @Override
    public int getMaxLocals() {
        // Two slots per parameter, counting a receiver: a signature with two parameters gives (2 +
        // 1) * 2 = 6 local slots.
        return methodSignature.getParameterCount(true) * 2;
    }

    @Override
    public int getMaxStackSize() {
        // Fixed at two slots whatever the signature.
        return 2;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public boolean isVarArgs() {
        return false;
    }

    @Override
    public boolean isBridge() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isClassInitializer() {
        return false;
    }

    @Override
    public boolean isConstructor() {
        return false;
    }

    @Override
    public boolean canBeStaticallyBound() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        // Uses the literal class name adapter, an empty file name and the given bci, so the frame
        // prints under adapter followed by the method name.
        return new StackTraceElement("adapter", methodName, "", bci);
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public void reprofile() {
        /* Nothing to do. */
    }

    @Override
    public ConstantPool getConstantPool() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public boolean canBeInlined() {
        return false;
    }

    @Override
    public boolean hasNeverInlineDirective() {
        // Together with canBeInlined and shouldBeInlined both returning false, this keeps the
        // adapter out of every inlining decision.
        return true;
    }

    @Override
    public boolean shouldBeInlined() {
        return false;
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        return null;
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        return null;
    }

    @Override
    public Constant getEncoding() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        // A compilation that asks this method for a speculation log fails here.
        throw VMError.shouldNotReachHere("Adapters must be compiled without speculative optimizations");
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public Annotation[] getAnnotations() {
        // Returns a fresh empty array on each call, never null, while getAnnotation always answers
        // null.
        return new Annotation[0];
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return new Annotation[0];
    }

    @Override
    public int getEncodedGraphStartOffset() {
        throw VMError.shouldNotReachHere("Graal graph is constructed manually");
    }

    @Override
    public String toString() {
        return "TypedEntryAdapterMethod<" + methodName + ">";
    }
}
