// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.infrastructure.DelegatingJavaType;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.hub.DynamicHub;

import com.oracle.svm.core.meta.SharedType;

import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * A type as the image's compiler sees it: it wraps the analysis's type, and hands out the hosted
 * types, methods and fields of the universe for those it reaches.
 */
public abstract class HostedType implements DelegatingJavaType, SharedType {
    protected final HostedUniverse universe;
    protected final AnalysisType wrapped;
    protected int typeID;

    protected HostedType(HostedUniverse universe, AnalysisType wrapped, int typeID) {
        this.universe = universe;
        this.wrapped = wrapped;
        this.typeID = typeID;
    }

    public int getTypeID() {
        return typeID;
    }

    /** For an array type, its innermost element type; else the type itself. */
    public abstract HostedType getBaseType();

    public String toClassName() {
        return toJavaName(true);
    }

    @Override
    public boolean isArray() {
        return wrapped.isArray();
    }

    public AnalysisType getWrapped() {
        return wrapped;
    }

    @Override
    public HostedArrayClass getArrayClass() {
        return (HostedArrayClass) universe.lookup(wrapped.getArrayClass());
    }

    /**
     * Always null in this stub, unlike the image builder, where each hosted type has its own
     * DynamicHub.
     */
    public DynamicHub getHub() {
        return null;
    }

    @Override
    public HostedType getComponentType() {
        return universe.lookup(wrapped.getComponentType());
    }

    @Override
    public HostedType getSuperclass() {
        return universe.lookup(wrapped.getSuperclass());
    }

    @Override
    public HostedType[] getInterfaces() {
        return Arrays.stream(wrapped.getInterfaces()).map(universe::lookup).toArray(HostedType[]::new);
    }

    @Override
    public HostedType getSingleImplementor() {
        return universe.lookup(wrapped.getSingleImplementor());
    }

    @Override
    public HostedType findLeastCommonAncestor(ResolvedJavaType otherType) {
        return universe.lookup(wrapped.findLeastCommonAncestor(otherType instanceof HostedType hosted ? hosted.wrapped : otherType));
    }

    @Override
    public HostedType getEnclosingType() {
        return universe.lookup(wrapped.getEnclosingType());
    }

    @Override
    public HostedField[] getInstanceFields(boolean includeSuperclasses) {
        return Arrays.stream(wrapped.getInstanceFields(includeSuperclasses)).map(universe::lookup).toArray(HostedField[]::new);
    }

    @Override
    public HostedField[] getStaticFields() {
        return Arrays.stream(wrapped.getStaticFields()).map(universe::lookup).toArray(HostedField[]::new);
    }

    @Override
    public HostedField findInstanceFieldWithOffset(long offset, JavaKind expectedKind) {
        return universe.lookup(wrapped.findInstanceFieldWithOffset(offset, expectedKind));
    }

    @Override
    public HostedMethod[] getDeclaredConstructors() {
        return getDeclaredConstructors(true);
    }

    @Override
    public HostedMethod[] getDeclaredConstructors(boolean forceLink) {
        return Arrays.stream(wrapped.getDeclaredConstructors(forceLink)).map(universe::lookup).toArray(HostedMethod[]::new);
    }

    @Override
    public HostedMethod[] getDeclaredMethods() {
        return getDeclaredMethods(true);
    }

    @Override
    public HostedMethod[] getDeclaredMethods(boolean forceLink) {
        return Arrays.stream(wrapped.getDeclaredMethods(forceLink)).map(universe::lookup).toArray(HostedMethod[]::new);
    }

    @Override
    public List<ResolvedJavaMethod> getAllMethods(boolean forceLink) {
        return wrapped.getAllMethods(forceLink).stream().map(m -> (ResolvedJavaMethod) universe.lookup(m)).toList();
    }

    @Override
    public HostedMethod getClassInitializer() {
        return universe.lookup(wrapped.getClassInitializer());
    }

    @Override
    public HostedMethod resolveMethod(ResolvedJavaMethod method, ResolvedJavaType callerType) {
        return universe.lookup(wrapped.resolveMethod(method instanceof HostedMethod hosted ? hosted.wrapped : method, callerType instanceof HostedType hosted ? hosted.wrapped : callerType));
    }

    @Override
    public boolean isAssignableFrom(ResolvedJavaType other) {
        return wrapped.isAssignableFrom(other instanceof HostedType hosted ? hosted.wrapped : other);
    }

    @Override
    public HostedType resolve(ResolvedJavaType accessingClass) {
        return this;
    }

    @Override
    public Assumptions.AssumptionResult<ResolvedJavaMethod> findUniqueConcreteMethod(ResolvedJavaMethod method) {
        return wrapped.findUniqueConcreteMethod(method instanceof HostedMethod hosted ? hosted.wrapped : method);
    }

    @Override
    public boolean isInstanceClass() {
        return wrapped.isInstanceClass();
    }

    @Override
    public JavaKind getJavaKind() {
        return wrapped.getJavaKind();
    }

    /** The kind the values are stored as: the Java kind, as the stand-in has no word types. */
    @Override
    public JavaKind getStorageKind() {
        return getJavaKind();
    }

    @Override
    public String toString() {
        return "HostedType<" + toJavaName(true) + ">";
    }

    public Class<?> getJavaClass() {
        return getWrapped().getJavaClass();
    }
}
