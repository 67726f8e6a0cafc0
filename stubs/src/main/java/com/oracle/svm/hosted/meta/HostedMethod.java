// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import com.oracle.svm.common.meta.MethodVariant;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.SpeculationLog;

/** A method as the image's compiler sees it, wrapping the analysis's method. */
public class HostedMethod implements com.oracle.svm.core.meta.SharedMethod, MethodVariant {
    protected final HostedUniverse universe;
    public final AnalysisMethod wrapped;
    public final com.oracle.svm.hosted.code.CompilationInfo compilationInfo;

    public HostedMethod(HostedUniverse universe, AnalysisMethod wrapped) {
        this.universe = universe;
        this.wrapped = wrapped;
        this.compilationInfo = new com.oracle.svm.hosted.code.CompilationInfo(this);
    }

    public AnalysisMethod getWrapped() {
        return wrapped;
    }

    /** A name of the method that no other method of the image has: its class, name and signature. */
    public String getUniqueShortName() {
        return format("%H.%n(%P)%R");
    }

    @Override
    public HostedType getDeclaringClass() {
        return universe.lookup(wrapped.getDeclaringClass());
    }

    @Override
    public ResolvedSignature<HostedType> getSignature() {
        ResolvedSignature<AnalysisType> signature = wrapped.getSignature();
        return ResolvedSignature.fromList(signature.toParameterList(null).stream().map(universe::lookup).toList(), universe.lookup(signature.getReturnType()));
    }

    @Override
    public boolean isEntryPoint() {
        return wrapped.isEntryPoint();
    }

    public int getCodeAddressOffset() {
        return 0;
    }

    /** The methods a call of this one can reach; the universe fills them in. */
    protected HostedMethod[] implementations = EMPTY_ARRAY;

    public HostedMethod[] getImplementations() {
        return implementations;
    }

    public static final HostedMethod[] EMPTY_ARRAY = new HostedMethod[0];

    public boolean isDeoptTarget() {
        return false;
    }

    public int getQualifiedName() {
        return 0;
    }

    public HostedMethod getOrCreateMethodVariant(Object arg0) {
        return null;
    }

    /** The key of the variant this method is, or null for the original method. */
    protected MethodVariant.MethodVariantKey variantKey;

    @Override
    public boolean isOriginalMethod() {
        return variantKey == null;
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public int getModifiers() {
        return wrapped.getModifiers();
    }

    @Override
    public byte[] getCode() {
        return wrapped.getCode();
    }

    @Override
    public int getCodeSize() {
        return wrapped.getCodeSize();
    }

    @Override
    public int getMaxLocals() {
        return wrapped.getMaxLocals();
    }

    @Override
    public int getMaxStackSize() {
        return wrapped.getMaxStackSize();
    }

    @Override
    public boolean isSynthetic() {
        return wrapped.isSynthetic();
    }

    @Override
    public boolean isVarArgs() {
        return wrapped.isVarArgs();
    }

    @Override
    public boolean isBridge() {
        return wrapped.isBridge();
    }

    @Override
    public boolean isDefault() {
        return wrapped.isDefault();
    }

    @Override
    public boolean isDeclared() {
        return wrapped.isDeclared();
    }

    @Override
    public boolean isClassInitializer() {
        return wrapped.isClassInitializer();
    }

    @Override
    public boolean isConstructor() {
        return wrapped.isConstructor();
    }

    @Override
    public boolean canBeStaticallyBound() {
        return wrapped.canBeStaticallyBound();
    }

    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        return wrapped.getExceptionHandlers();
    }

    @Override
    public StackTraceElement asStackTraceElement(int bci) {
        return wrapped.asStackTraceElement(bci);
    }

    @Override
    public ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        return wrapped.getProfilingInfo(includeNormal, includeOSR);
    }

    @Override
    public void reprofile() {
        wrapped.reprofile();
    }

    @Override
    public ConstantPool getConstantPool() {
        return wrapped.getConstantPool();
    }

    @Override
    public Annotation[][] getParameterAnnotations() {
        return wrapped.getParameterAnnotations();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        return wrapped.getGenericParameterTypes();
    }

    @Override
    public boolean canBeInlined() {
        return wrapped.canBeInlined();
    }

    @Override
    public boolean hasNeverInlineDirective() {
        return wrapped.hasNeverInlineDirective();
    }

    @Override
    public boolean shouldBeInlined() {
        return wrapped.shouldBeInlined();
    }

    @Override
    public LineNumberTable getLineNumberTable() {
        return wrapped.getLineNumberTable();
    }

    @Override
    public LocalVariableTable getLocalVariableTable() {
        return wrapped.getLocalVariableTable();
    }

    @Override
    public Constant getEncoding() {
        return wrapped.getEncoding();
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        return wrapped.isInVirtualMethodTable(resolved instanceof HostedType hosted ? hosted.getWrapped() : resolved);
    }

    @Override
    public SpeculationLog getSpeculationLog() {
        return wrapped.getSpeculationLog();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return wrapped.getAnnotation(annotationClass);
    }

    @Override
    public Annotation[] getAnnotations() {
        return wrapped.getAnnotations();
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return wrapped.getDeclaredAnnotations();
    }

    @Override
    public String toString() {
        return "HostedMethod<" + format("%H.%n(%p)") + ">";
    }
}
