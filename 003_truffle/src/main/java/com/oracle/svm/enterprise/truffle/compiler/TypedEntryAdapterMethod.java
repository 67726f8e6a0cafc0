/*
 * Describes a synthetic static method, with a given name and signature, whose compiler graph is
 * built by hand for runtime compilation and which has no code in the native image. Unlike
 * TypedEntryMethod it wraps no original method. Every answer is fixed here, and the declaring type
 * is always the one looked up for SubstrateEnterpriseOptimizedCallTarget. It has no bytecode,
 * annotations, line or variable tables. Queries that only make sense for image-compiled or
 * bytecode-parsed methods, or for virtual dispatch, throw VMError. It is never inlined, uses the
 * Java calling convention, keeps safepoint checks, cannot deoptimize and must be compiled without
 * speculation.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.code.ImageCodeInfo;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.graal.TruffleRuntimeCompilationSupport;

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

class TypedEntryAdapterMethod implements SharedRuntimeMethod {

    private final String name;
    private final Signature signature;
    private final ResolvedJavaType declaringClass;

    TypedEntryAdapterMethod(String name, Signature signature) {
        this.name = name;
        this.signature = signature;
        // Resolved through the runtime configuration's meta access at construction, so runtime
        // compilation support must already be configured when an adapter is created; every adapter
        // reports the same declaring type.
        declaringClass = TruffleRuntimeCompilationSupport.getRuntimeConfig().getProviders().getMetaAccess()
                        .lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class);
    }

    public String getName() {
        return name;
    }

    public int getModifiers() {
        // Always reported as static, independent of the signature.
        return Modifier.STATIC;
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return declaringClass;
    }

    @Override
    public Signature getSignature() {
        return signature;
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
        // Callers reach adapters only by direct calls, so dispatch-related queries such as this,
        // getVTableIndex and isInVirtualMethodTable fail instead of answering.
        throw VMError.shouldNotReachHere("There are no virtual calls to this method that might need resolution");
    }

    @Override
    public boolean isDeoptTarget() {
        // No deoptimization support at all: the method is not a deopt target, cannot deoptimize
        // and has no deopt stub.
        return false;
    }

    @Override
    public boolean canDeoptimize() {
        return false;
    }

    @Override
    public int getVTableIndex() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public Deoptimizer.StubType getDeoptStubType() {
        return Deoptimizer.StubType.NoDeoptStub;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public ImageCodeInfo getImageCodeInfo() {
        // All three image-code accessors fail, so code that walks image-compiled methods must
        // never be handed an adapter.
        throw VMError.shouldNotReachHere("Used for runtime compilation only, adapters are not in the native image");
    }

    @Override
    public boolean hasImageCodeOffset() {
        throw VMError.shouldNotReachHere("Used for runtime compilation only, adapters are not in the native image");
    }

    @Override
    public int getImageCodeOffset() {
        throw VMError.shouldNotReachHere("Used for runtime compilation only, adapters are not in the native image");
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getImageCodeDeoptOffset() {
        // Returns 0 instead of failing like the other image-code accessors, and stays
        // uninterruptible so uninterruptible callers can use it.
        return 0;
    }

    public boolean forceIndirectCall() {
        // Fixed to false, matching TypedEntryMethod.
        return false;
    }

    @Override
    public byte[] getCode() {
        // No bytecode exists: null code and size 0, consistent with a graph that is built without
        // parsing.
        return null;
    }

    @Override
    public int getCodeSize() {
        return 0;
    }

    @Override
    public int getMaxLocals() {
        // Two local slots reserved per parameter
        return signature.getParameterCount(true) * 2;
    }

    @Override
    public int getMaxStackSize() {
        // Fixed operand stack size, independent of the signature.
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
    public boolean isDeclared() {
        throw VMError.shouldNotReachHereAtRuntime();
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
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        // The bci goes into the line-number position, with "adapter" as the class name and an
        // empty file name, so a trace frame shows the adapter's name with its bci where a line
        // would be.
        return new StackTraceElement("adapter", name, "", bci);
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public void reprofile() {
    }

    @Override
    public ConstantPool getConstantPool() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public boolean canBeInlined() {
        // Adapter methods are never inlined.
        return false;
    }

    @Override
    public boolean hasNeverInlineDirective() {
        // Reports a never-inline directive together with false from canBeInlined and
        // shouldBeInlined, so every inlining query agrees.
        return true;
    }

    @Override
    public boolean shouldBeInlined() {
        return false;
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        // Missing debug tables are reported as null rather than by throwing.
        return null;
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        return null;
    }

    @Override
    public Constant getEncoding() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType type) {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        // Any compilation that asks this method for a speculation log fails here, so adapters must
        // be compiled with speculation turned off.
        throw VMError.shouldNotReachHere("Adapters must be compiled without speculative optimizations");
    }

    @Override
    public boolean isAnnotationPresent(Class<? extends Annotation> annotationClass) {
        return false;
    }

    @Override
    public <T extends Annotation> T getDeclaredAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return null;
    }

    @Override
    public Annotation[] getAnnotations() {
        // A fresh empty array on each call; isAnnotationPresent and the single-annotation lookups
        // likewise report nothing.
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
    public SubstrateCallingConventionKind getCallingConventionKind() {
        // Standard Java calling convention, with safepoint checks enabled and not uninterruptible.
        return SubstrateCallingConventionKind.Java;
    }

    @Override
    public boolean isUninterruptible() {
        return false;
    }

    @Override
    public boolean needSafepointCheck() {
        return true;
    }

    @Override
    public boolean isForeignCallTarget() {
        return false;
    }

    @Override
    public boolean isSnippet() {
        return false;
    }

    @Override
    public String toString() {
        return "TypedEntryAdapterMethod<" + name + ">";
    }
}
