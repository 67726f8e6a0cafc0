// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.annotation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/** A type put in place of an original type: it answers as the original, with methods and fields of its own. */
public abstract class CustomSubstitutionType<F extends CustomSubstitutionField, M extends CustomSubstitutionMethod> implements ResolvedJavaType {
    protected final ResolvedJavaType original;
    private final Map<ResolvedJavaMethod, M> substitutionMethods = new HashMap<>();
    private final Map<String, F> substitutionFields = new LinkedHashMap<>();

    public CustomSubstitutionType(ResolvedJavaType original) {
        this.original = original;
    }

    public ResolvedJavaType getOriginal() {
        return original;
    }

    public M getSubstitutionMethod(ResolvedJavaMethod method) {
        return substitutionMethods.get(method);
    }

    public void addSubstitutionMethod(ResolvedJavaMethod method, M substitution) {
        substitutionMethods.put(method, substitution);
    }

    public F getSubstitutionField(ResolvedJavaField field) {
        return substitutionFields.get(field.getName());
    }

    public void addSubstitutionField(F field) {
        substitutionFields.put(field.getName(), field);
    }

    /** The original's fields followed by the ones added here. */
    @Override
    public ResolvedJavaField[] getInstanceFields(boolean includeSuperclasses) {
        List<ResolvedJavaField> fields = new ArrayList<>(Arrays.asList(original.getInstanceFields(includeSuperclasses)));
        fields.addAll(substitutionFields.values());
        return fields.toArray(new ResolvedJavaField[0]);
    }

    @Override
    public ResolvedJavaField findInstanceFieldWithOffset(long a0, JavaKind a1) {
        return original.findInstanceFieldWithOffset(a0, a1);
    }
    @Override
    public Assumptions.AssumptionResult<ResolvedJavaType> findLeafConcreteSubtype() {
        return original.findLeafConcreteSubtype();
    }
    @Override
    public ResolvedJavaType findLeastCommonAncestor(ResolvedJavaType a0) {
        return original.findLeastCommonAncestor(a0);
    }
    @Override
    public Assumptions.AssumptionResult<ResolvedJavaMethod> findUniqueConcreteMethod(ResolvedJavaMethod a0) {
        return original.findUniqueConcreteMethod(a0);
    }
    @Override
    public java.util.List<ResolvedJavaMethod> getAllMethods(boolean a0) {
        return original.getAllMethods(a0);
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
    public ResolvedJavaType getArrayClass() {
        return original.getArrayClass();
    }
    @Override
    public ResolvedJavaMethod getClassInitializer() {
        return original.getClassInitializer();
    }
    @Override
    public ResolvedJavaType getComponentType() {
        return original.getComponentType();
    }
    @Override
    public Annotation[] getDeclaredAnnotations() {
        return original.getDeclaredAnnotations();
    }
    @Override
    public ResolvedJavaMethod[] getDeclaredConstructors() {
        return original.getDeclaredConstructors();
    }
    @Override
    public ResolvedJavaMethod[] getDeclaredMethods() {
        return original.getDeclaredMethods();
    }
    @Override
    public ResolvedJavaType getEnclosingType() {
        return original.getEnclosingType();
    }
    @Override
    public ResolvedJavaType[] getInterfaces() {
        return original.getInterfaces();
    }
    @Override
    public JavaKind getJavaKind() {
        return original.getJavaKind();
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
    public ResolvedJavaType getSingleImplementor() {
        return original.getSingleImplementor();
    }
    @Override
    public String getSourceFileName() {
        return original.getSourceFileName();
    }
    @Override
    public ResolvedJavaField[] getStaticFields() {
        return original.getStaticFields();
    }
    @Override
    public ResolvedJavaType getSuperclass() {
        return original.getSuperclass();
    }
    @Override
    public Assumptions.AssumptionResult<Boolean> hasFinalizableSubclass() {
        return original.hasFinalizableSubclass();
    }
    @Override
    public boolean hasFinalizer() {
        return original.hasFinalizer();
    }
    @Override
    public void initialize() {
        original.initialize();
    }
    @Override
    public boolean isAssignableFrom(ResolvedJavaType a0) {
        return original.isAssignableFrom(a0);
    }
    @Override
    public boolean isCloneableWithAllocation() {
        return original.isCloneableWithAllocation();
    }
    @Override
    public boolean isEnum() {
        return original.isEnum();
    }
    @Override
    public boolean isInitialized() {
        return original.isInitialized();
    }
    @Override
    public boolean isInstanceClass() {
        return original.isInstanceClass();
    }
    @Override
    public boolean isInstance(JavaConstant a0) {
        return original.isInstance(a0);
    }
    @Override
    public boolean isInterface() {
        return original.isInterface();
    }
    @Override
    public boolean isLinked() {
        return original.isLinked();
    }
    @Override
    public boolean isLocal() {
        return original.isLocal();
    }
    @Override
    public boolean isMember() {
        return original.isMember();
    }
    @Override
    public boolean isPrimitive() {
        return original.isPrimitive();
    }
    @Override
    public ResolvedJavaMethod resolveMethod(ResolvedJavaMethod a0, ResolvedJavaType a1) {
        return original.resolveMethod(a0, a1);
    }
    @Override
    public ResolvedJavaType resolve(ResolvedJavaType a0) {
        return original.resolve(a0);
    }
}
