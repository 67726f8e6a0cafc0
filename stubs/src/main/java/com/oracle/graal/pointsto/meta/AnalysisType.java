// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;

/** A type as the analysis sees it; the JVMCI members are the host's. */
public abstract class AnalysisType implements ResolvedJavaType {
    /** The analysis resolves to its own methods. */
    @Override
    public abstract AnalysisMethod resolveConcreteMethod(ResolvedJavaMethod method, ResolvedJavaType callerType);

    @Override
    public abstract AnalysisMethod[] getDeclaredMethods(boolean forceLink);

    @Override
    public abstract AnalysisMethod getClassInitializer();

    protected int id;

    public int getId() {
        return id;
    }

    public boolean isAnnotation() {
        return javaClass != null && javaClass.isAnnotation();
    }

    public boolean isRecord() {
        return false;
    }

    protected Class<?> javaClass;

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public boolean isReachable() {
        return false;
    }

    /** Marks the type as reachable for the analysis; the builder's start runs no analysis. */
    public void registerAsReachable() {
    }

    public boolean isHidden() {
        return false;
    }

    /** The method that a call of the given method on this type runs. */
    public AnalysisMethod resolveConcreteMethod(ResolvedJavaMethod method) {
        return resolveConcreteMethod(method, null);
    }

    public AnalysisMethod getEnclosingMethod() {
        return null;
    }

    @Override
    public AnalysisType getComponentType() {
        return null;
    }

    @Override
    public AnalysisType getEnclosingType() {
        return null;
    }

    public AnalysisMethod[] getDeclaredConstructors(boolean forceLink) {
        return new AnalysisMethod[0];
    }

    public void registerAsInstantiated(Object arg0) {
    }
    public void clearInstanceFieldsCache() {}
    public void addInstanceFieldsInterceptor(Object arg0) {}
    public ResolvedJavaType getWrapped() { return null; }
    public boolean hasSubTypes() { return false; }

    @Override
    public abstract AnalysisField[] getInstanceFields(boolean includeSuperclasses);

    /** Replaces the instance fields the analysis sees for a type, and the type states of fields. */
    public interface InstanceFieldsInterceptor {
        ResolvedJavaField[] interceptInstanceFields(AnalysisUniverse universe, ResolvedJavaField[] fields, AnalysisType type);

        com.oracle.graal.pointsto.typestate.TypeState interceptTypeState(AnalysisField field, com.oracle.graal.pointsto.typestate.TypeState typeState);
    }
}
