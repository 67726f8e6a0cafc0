// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.infrastructure.DelegatingJavaType;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Assumptions;

import java.util.List;
import java.util.stream.Stream;

/**
 * A type as the analysis sees it: it wraps the host's JVMCI type, and hands out the analysis's own
 * types, methods and fields for the JVMCI ones it reaches.
 */
public class AnalysisType implements DelegatingJavaType {
    protected AnalysisUniverse universe;
    protected ResolvedJavaType wrapped;
    private boolean reachable;

    public AnalysisType(AnalysisUniverse universe, ResolvedJavaType wrapped, Class<?> javaClass, int id) {
        this.universe = universe;
        this.wrapped = wrapped;
        this.javaClass = javaClass;
        this.id = id;
    }

    protected int id;

    public int getId() {
        return id;
    }

    public boolean isAnnotation() {
        return javaClass != null && javaClass.isAnnotation();
    }

    public boolean isRecord() {
        return javaClass != null && javaClass.isRecord();
    }

    protected Class<?> javaClass;

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public boolean isReachable() {
        return reachable;
    }

    /** Marks the type as reachable for the analysis, and so its superclass and interfaces. */
    public void registerAsReachable() {
        if (!reachable) {
            reachable = true;
            Stream.concat(Stream.ofNullable(getSuperclass()), Stream.of(getInterfaces())).forEach(AnalysisType::registerAsReachable);
        }
    }

    public boolean isHidden() {
        return javaClass != null && javaClass.isHidden();
    }

    /** The method that a call of the given method on this type runs. */
    public AnalysisMethod resolveConcreteMethod(ResolvedJavaMethod method) {
        return resolveConcreteMethod(method, null);
    }

    /**
     * Always null in this stub, even for a local or anonymous class; the real analysis type looks
     * up the enclosing method of the type it wraps.
     */
    public AnalysisMethod getEnclosingMethod() {
        return null;
    }

    @Override
    public AnalysisType getComponentType() {
        return universe.lookup(wrapped.getComponentType());
    }

    @Override
    public AnalysisType getEnclosingType() {
        return universe.lookup(wrapped.getEnclosingType());
    }

    @Override
    public AnalysisMethod[] getDeclaredConstructors(boolean forceLink) {
        return universe.lookup(wrapped.getDeclaredConstructors(forceLink));
    }

    /**
     * This stub ignores the call and keeps no state, so isReachable() stays as it was; the real
     * analysis type records the type as instantiated and marks it reachable.
     */
    public void registerAsInstantiated(Object arg0) {
    }
    public void clearInstanceFieldsCache() {}
    public void addInstanceFieldsInterceptor(Object arg0) {}
    public ResolvedJavaType getWrapped() {
        return wrapped;
    }

    /** Whether a type of the universe extends or implements this one. */
    public boolean hasSubTypes() {
        return universe.getTypes().stream().anyMatch(t -> t != this && isAssignableFrom(t));
    }

    @Override
    public AnalysisField[] getInstanceFields(boolean includeSuperclasses) {
        return universe.lookup(wrapped.getInstanceFields(includeSuperclasses));
    }

    @Override
    public AnalysisField[] getStaticFields() {
        return universe.lookup(wrapped.getStaticFields());
    }

    @Override
    public AnalysisMethod resolveConcreteMethod(ResolvedJavaMethod method, ResolvedJavaType callerType) {
        return universe.lookup(wrapped.resolveConcreteMethod(AnalysisUniverse.unwrap(method), AnalysisUniverse.unwrap(callerType)));
    }

    @Override
    public AnalysisMethod resolveMethod(ResolvedJavaMethod method, ResolvedJavaType callerType) {
        return universe.lookup(wrapped.resolveMethod(AnalysisUniverse.unwrap(method), AnalysisUniverse.unwrap(callerType)));
    }

    @Override
    public AnalysisMethod[] getDeclaredMethods(boolean forceLink) {
        return universe.lookup(wrapped.getDeclaredMethods(forceLink));
    }

    @Override
    public AnalysisMethod[] getDeclaredConstructors() {
        return getDeclaredConstructors(true);
    }

    @Override
    public AnalysisMethod[] getDeclaredMethods() {
        return getDeclaredMethods(true);
    }

    @Override
    public List<ResolvedJavaMethod> getAllMethods(boolean forceLink) {
        return List.of(universe.lookup(wrapped.getAllMethods(forceLink).toArray(new ResolvedJavaMethod[0])));
    }

    @Override
    public AnalysisMethod getClassInitializer() {
        return universe.lookup(wrapped.getClassInitializer());
    }

    @Override
    public AnalysisType getSuperclass() {
        return universe.lookup(wrapped.getSuperclass());
    }

    @Override
    public AnalysisType[] getInterfaces() {
        return java.util.Arrays.stream(wrapped.getInterfaces()).map(universe::lookup).toArray(AnalysisType[]::new);
    }

    @Override
    public AnalysisType getSingleImplementor() {
        return universe.lookup(wrapped.getSingleImplementor());
    }

    @Override
    public AnalysisType findLeastCommonAncestor(ResolvedJavaType otherType) {
        return universe.lookup(wrapped.findLeastCommonAncestor(AnalysisUniverse.unwrap(otherType)));
    }

    @Override
    public AnalysisType getArrayClass() {
        return universe.lookup(wrapped.getArrayClass());
    }

    @Override
    public AnalysisField findInstanceFieldWithOffset(long offset, JavaKind expectedKind) {
        return universe.lookup(wrapped.findInstanceFieldWithOffset(offset, expectedKind));
    }

    @Override
    public boolean isAssignableFrom(ResolvedJavaType other) {
        return wrapped.isAssignableFrom(AnalysisUniverse.unwrap(other));
    }

    @Override
    public AnalysisType resolve(ResolvedJavaType accessingClass) {
        return this;
    }

    @Override
    public Assumptions.AssumptionResult<ResolvedJavaMethod> findUniqueConcreteMethod(ResolvedJavaMethod method) {
        return wrapped.findUniqueConcreteMethod(AnalysisUniverse.unwrap(method));
    }

    /** The kind the values are stored as: the Java kind, as the stand-in has no word types. */
    public JavaKind getStorageKind() {
        return getJavaKind();
    }

    @Override
    public String toString() {
        return "AnalysisType<" + toJavaName(true) + ">";
    }

    /** Replaces the instance fields the analysis sees for a type, and the type states of fields. */
    public interface InstanceFieldsInterceptor {
        ResolvedJavaField[] interceptInstanceFields(AnalysisUniverse universe, ResolvedJavaField[] fields, AnalysisType type);

        com.oracle.graal.pointsto.typestate.TypeState interceptTypeState(AnalysisField field, com.oracle.graal.pointsto.typestate.TypeState typeState);
    }
}
