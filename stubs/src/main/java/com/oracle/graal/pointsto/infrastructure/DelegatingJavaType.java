// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * A type of the analysis or of the hosted universe, which answers for the type it wraps all that
 * does not name the types and members of its own universe.
 */
public interface DelegatingJavaType extends ResolvedJavaType {
    /** The type this one wraps. */
    ResolvedJavaType getWrapped();

    @Override
    default Assumptions.AssumptionResult<ResolvedJavaType> findLeafConcreteSubtype() {
        return getWrapped().findLeafConcreteSubtype();
    }

    @Override
    default Assumptions.AssumptionResult<Boolean> hasFinalizableSubclass() {
        return getWrapped().hasFinalizableSubclass();
    }

    @Override
    default boolean hasFinalizer() {
        return getWrapped().hasFinalizer();
    }

    @Override
    default boolean isInterface() {
        return getWrapped().isInterface();
    }

    @Override
    default boolean isInstanceClass() {
        return getWrapped().isInstanceClass();
    }

    @Override
    default boolean isPrimitive() {
        return getWrapped().isPrimitive();
    }

    @Override
    default boolean isEnum() {
        return getWrapped().isEnum();
    }

    @Override
    default boolean isInitialized() {
        return getWrapped().isInitialized();
    }

    @Override
    default void initialize() {
        getWrapped().initialize();
    }

    @Override
    default boolean isLinked() {
        return getWrapped().isLinked();
    }

    @Override
    default void link() {
        getWrapped().link();
    }

    @Override
    default boolean isInstance(JavaConstant obj) {
        return getWrapped().isInstance(obj);
    }

    @Override
    default String getSourceFileName() {
        return getWrapped().getSourceFileName();
    }

    @Override
    default boolean isLocal() {
        return getWrapped().isLocal();
    }

    @Override
    default boolean isMember() {
        return getWrapped().isMember();
    }

    @Override
    default boolean isCloneableWithAllocation() {
        return getWrapped().isCloneableWithAllocation();
    }

    @Override
    default String getName() {
        return getWrapped().getName();
    }

    @Override
    default JavaKind getJavaKind() {
        return getWrapped().getJavaKind();
    }

    @Override
    default int getModifiers() {
        return getWrapped().getModifiers();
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
