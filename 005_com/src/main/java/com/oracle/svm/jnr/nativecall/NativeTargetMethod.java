/*
 * Describes the native function a call stub invokes as a method with a fixed signature and
 * declaring type; its signature gives the argument and return kinds of the C function call that
 * the stub graph makes. It has no bytecode, no locals and no stack, reports itself public and
 * static, and refuses inlining and static binding. Queries such as exception handlers, profiling,
 * annotations and line tables throw VMError. The constructor asserts that every object-kind slot
 * of the signature, return or parameter, is the PointerBase type.
 */
package com.oracle.svm.jnr.nativecall;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.jnr.MetaAccessUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;
import jdk.vm.ci.meta.SpeculationLog;

/**
 * This is a special {@link ResolvedJavaMethod} that stands for the native function called by a
 * {@link NativeCallStub}. The generated stub calls this pseudo target method; it is never inlined.
 *
 */
public final class NativeTargetMethod implements ResolvedJavaMethod {

    /**
     * The c/c++ signature.
     */
    private final Signature signature;

    /**
     * The type of the host class where the stub is dynamically generated.
     */
    private final ResolvedJavaType declaringType;

    /**
     * Object kinds in the signature, for the return value and the parameters, must be the
     * {@code PointerBase} type.
     */
    public NativeTargetMethod(Signature signature, ResolvedJavaType type) {
        this.signature = signature;
        this.declaringType = type;
        // Only object kinds are checked, and primitive kinds pass unchecked. With assertions
        // disabled, no check runs at all.
        if (signature.getReturnKind() == JavaKind.Object) {
            // The return type is resolved with a null accessing class and compared by equality
            // with the PointerBase type.
            assert signature.getReturnType(null).equals(MetaAccessUtil.pointerBaseType()) : "Object kind parameters must be PointerBase type in NativeTargetMethod";
        }
        // getParameterCount(false) counts no receiver, which matches the static modifier reported
        // below.
        for (int i = 0; i < signature.getParameterCount(false); i++) {
            if (signature.getParameterKind(i) == JavaKind.Object) {
                assert signature.getParameterType(i, null).equals(MetaAccessUtil.pointerBaseType());
            }
        }
    }

    @Override
    public byte[] getCode() {
        // This returns an empty array, consistent with the zero code size below.
        return new byte[] {};
    }

    @Override
    public int getCodeSize() {
        return 0;
    }

    @Override
    public ResolvedJavaType getDeclaringClass() {
        return declaringType;
    }

    @Override
    public int getMaxLocals() {
        // This is zero, like the stack size, since there is no bytecode that could use locals.
        return 0;
    }

    @Override
    public int getMaxStackSize() {
        return 0;
    }

    @Override
    public int getModifiers() {
        return Modifier.PUBLIC | Modifier.STATIC;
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
        return true;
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
        // This is false even though the method is static.
        return false;
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        throw VMError.unimplemented();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        // NativeCallStub returns a fixed element, but the target has no stack trace element of its
        // own.
        throw VMError.unimplemented();
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        throw VMError.unimplemented();
    }

    @Override
    public void reprofile() {
        throw VMError.unimplemented();
    }

    @Override
    public ConstantPool getConstantPool() {
        throw VMError.unimplemented();
    }

    @Override
    public Annotation[] getAnnotations() {
        throw VMError.unimplemented();
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        throw VMError.unimplemented();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        throw VMError.unimplemented();
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        throw VMError.unimplemented();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        throw VMError.unimplemented();
    }

    @Override
    public boolean canBeInlined() {
        return false;
    }

    @Override
    public boolean hasNeverInlineDirective() {
        // Together with canBeInlined and shouldBeInlined returning false, this directive keeps the
        // native target from being inlined, since it has no Java body.
        return true;
    }

    @Override
    public boolean shouldBeInlined() {
        return false;
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        throw VMError.unimplemented();
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        throw VMError.unimplemented();
    }

    @Override
    public Constant getEncoding() {
        throw VMError.unimplemented();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        throw VMError.unimplemented();
    }

    @Override
    public String getName() {
        // Every instance reports this same name.
        return "an_ffi_native_method";
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        // Marked unreachable, because no speculation log is expected to be requested for the
        // native target.
        throw VMError.shouldNotReachHere();
    }

}
