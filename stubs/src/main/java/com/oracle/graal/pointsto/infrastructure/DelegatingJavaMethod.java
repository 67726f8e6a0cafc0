// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantPool;
import jdk.vm.ci.meta.ExceptionHandler;
import jdk.vm.ci.meta.LineNumberTable;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.ProfilingInfo;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.SpeculationLog;

/**
 * A method of the analysis or of the hosted universe, which answers for the method it wraps all
 * that does not name the types and members of its own universe.
 */
public interface DelegatingJavaMethod extends ResolvedJavaMethod {
    /** The method this one wraps. */
    ResolvedJavaMethod getWrapped();

    @Override
    default String getName() {
        return getWrapped().getName();
    }

    @Override
    default int getModifiers() {
        return getWrapped().getModifiers();
    }

    @Override
    default byte[] getCode() {
        return getWrapped().getCode();
    }

    @Override
    default int getCodeSize() {
        return getWrapped().getCodeSize();
    }

    @Override
    default int getMaxLocals() {
        return getWrapped().getMaxLocals();
    }

    @Override
    default int getMaxStackSize() {
        return getWrapped().getMaxStackSize();
    }

    @Override
    default boolean isSynthetic() {
        return getWrapped().isSynthetic();
    }

    @Override
    default boolean isVarArgs() {
        return getWrapped().isVarArgs();
    }

    @Override
    default boolean isBridge() {
        return getWrapped().isBridge();
    }

    @Override
    default boolean isDefault() {
        return getWrapped().isDefault();
    }

    @Override
    default boolean isDeclared() {
        return getWrapped().isDeclared();
    }

    @Override
    default boolean isClassInitializer() {
        return getWrapped().isClassInitializer();
    }

    @Override
    default boolean isConstructor() {
        return getWrapped().isConstructor();
    }

    @Override
    default boolean canBeStaticallyBound() {
        return getWrapped().canBeStaticallyBound();
    }

    @Override
    default ExceptionHandler[] getExceptionHandlers() {
        return getWrapped().getExceptionHandlers();
    }

    @Override
    default StackTraceElement asStackTraceElement(int bci) {
        return getWrapped().asStackTraceElement(bci);
    }

    @Override
    default ProfilingInfo getProfilingInfo(boolean includeNormal, boolean includeOSR) {
        return getWrapped().getProfilingInfo(includeNormal, includeOSR);
    }

    @Override
    default void reprofile() {
        getWrapped().reprofile();
    }

    @Override
    default ConstantPool getConstantPool() {
        return getWrapped().getConstantPool();
    }

    @Override
    default Annotation[][] getParameterAnnotations() {
        return getWrapped().getParameterAnnotations();
    }

    @Override
    default Type[] getGenericParameterTypes() {
        return getWrapped().getGenericParameterTypes();
    }

    @Override
    default boolean canBeInlined() {
        return getWrapped().canBeInlined();
    }

    @Override
    default boolean hasNeverInlineDirective() {
        return getWrapped().hasNeverInlineDirective();
    }

    @Override
    default boolean shouldBeInlined() {
        return getWrapped().shouldBeInlined();
    }

    @Override
    default LineNumberTable getLineNumberTable() {
        return getWrapped().getLineNumberTable();
    }

    @Override
    default LocalVariableTable getLocalVariableTable() {
        return getWrapped().getLocalVariableTable();
    }

    @Override
    default Constant getEncoding() {
        return getWrapped().getEncoding();
    }

    @Override
    default SpeculationLog getSpeculationLog() {
        return getWrapped().getSpeculationLog();
    }

    @Override
    default <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        return getWrapped().getAnnotation(annotationClass);
    }

    @Override
    default Annotation[] getAnnotations() {
        return getWrapped().getAnnotations();
    }

    @Override
    default Annotation[] getDeclaredAnnotations() {
        return getWrapped().getDeclaredAnnotations();
    }
}
