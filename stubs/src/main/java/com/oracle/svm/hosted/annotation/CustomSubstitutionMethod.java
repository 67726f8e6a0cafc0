// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import com.oracle.graal.pointsto.infrastructure.GraphProvider;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;
import jdk.vm.ci.meta.SpeculationLog;

/** A method put in place of an original method: it answers as the original and builds its own graph. */
public abstract class CustomSubstitutionMethod implements ResolvedJavaMethod, GraphProvider {
    protected final ResolvedJavaMethod original;

    public CustomSubstitutionMethod(ResolvedJavaMethod original) {
        this.original = original;
    }

    public ResolvedJavaMethod getOriginal() {
        return original;
    }

    /** The instance field of that name, in the type or its superclasses. */
    protected static ResolvedJavaField findField(ResolvedJavaType declaringClass, String name) {
        for (ResolvedJavaField field : declaringClass.getInstanceFields(true)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + declaringClass.getName());
    }

    @Override
    public StackTraceElement asStackTraceElement(int a0) {
        return original.asStackTraceElement(a0);
    }
    @Override
    public boolean canBeInlined() {
        return original.canBeInlined();
    }
    @Override
    public boolean canBeStaticallyBound() {
        return original.canBeStaticallyBound();
    }
    @Override
    public <T extends Annotation> T getAnnotation(Class<T> a0) {
        return original.getAnnotation(a0);
    }
    @Override
    public Annotation[] getAnnotations() {
        return original.getAnnotations();
    }
    @Override
    public int getCodeSize() {
        return original.getCodeSize();
    }
    @Override
    public byte[] getCode() {
        return original.getCode();
    }
    @Override
    public ConstantPool getConstantPool() {
        return original.getConstantPool();
    }
    @Override
    public Annotation[] getDeclaredAnnotations() {
        return original.getDeclaredAnnotations();
    }
    @Override
    public ResolvedJavaType getDeclaringClass() {
        return original.getDeclaringClass();
    }
    @Override
    public Constant getEncoding() {
        return original.getEncoding();
    }
    @Override
    public ExceptionHandler[] getExceptionHandlers() {
        return original.getExceptionHandlers();
    }
    @Override
    public Type[] getGenericParameterTypes() {
        return original.getGenericParameterTypes();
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
    public int getMaxLocals() {
        return original.getMaxLocals();
    }
    @Override
    public int getMaxStackSize() {
        return original.getMaxStackSize();
    }
    @Override
    public int getModifiers() {
        return original.getModifiers();
    }
    @Override
    public String getName() {
        return original.getName();
    }
    @Override
    public Annotation[][] getParameterAnnotations() {
        return original.getParameterAnnotations();
    }
    @Override
    public ProfilingInfo getProfilingInfo(boolean a0, boolean a1) {
        return original.getProfilingInfo(a0, a1);
    }
    @Override
    public Signature getSignature() {
        return original.getSignature();
    }
    @Override
    public SpeculationLog getSpeculationLog() {
        return original.getSpeculationLog();
    }
    @Override
    public boolean hasNeverInlineDirective() {
        return original.hasNeverInlineDirective();
    }
    @Override
    public boolean isBridge() {
        return original.isBridge();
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
    public boolean isDeclared() {
        return original.isDeclared();
    }
    @Override
    public boolean isDefault() {
        return original.isDefault();
    }
    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType a0) {
        return original.isInVirtualMethodTable(a0);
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
    public void reprofile() {
        original.reprofile();
    }
    @Override
    public boolean shouldBeInlined() {
        return original.shouldBeInlined();
    }
}
