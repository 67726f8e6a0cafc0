// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;

import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;
import jdk.vm.ci.meta.SpeculationLog;

/** The analysis's view of the JVMCI meta access: it hands out the analysis's own types and members. */
public class AnalysisMetaAccess implements MetaAccessProvider {
    protected final AnalysisUniverse universe;
    protected final MetaAccessProvider wrapped;

    public AnalysisMetaAccess(AnalysisUniverse universe, MetaAccessProvider wrapped) {
        this.universe = universe;
        this.wrapped = wrapped;
    }

    @Override
    public AnalysisType lookupJavaType(Class<?> clazz) {
        return universe.lookup(wrapped.lookupJavaType(clazz));
    }

    @Override
    public AnalysisField lookupJavaField(Field field) {
        return universe.lookup(wrapped.lookupJavaField(field));
    }

    @Override
    public AnalysisMethod lookupJavaMethod(Executable method) {
        return universe.lookup(wrapped.lookupJavaMethod(method));
    }

    @Override
    public AnalysisType lookupJavaType(JavaConstant constant) {
        return universe.lookup(wrapped.lookupJavaType(constant));
    }

    /** The meta access of the class files that this one wraps. */
    public MetaAccessProvider getWrapped() {
        return wrapped;
    }

    public AnalysisUniverse getUniverse() {
        return universe;
    }

    @Override
    public long getMemorySize(JavaConstant constant) {
        return wrapped.getMemorySize(constant);
    }

    @Override
    public Signature parseMethodDescriptor(String methodDescriptor) {
        return wrapped.parseMethodDescriptor(methodDescriptor);
    }

    @Override
    public JavaConstant encodeDeoptActionAndReason(DeoptimizationAction action, DeoptimizationReason reason, int debugId) {
        return wrapped.encodeDeoptActionAndReason(action, reason, debugId);
    }

    @Override
    public JavaConstant encodeSpeculation(SpeculationLog.Speculation speculation) {
        return wrapped.encodeSpeculation(speculation);
    }

    @Override
    public SpeculationLog.Speculation decodeSpeculation(JavaConstant constant, SpeculationLog speculationLog) {
        return wrapped.decodeSpeculation(constant, speculationLog);
    }

    @Override
    public DeoptimizationReason decodeDeoptReason(JavaConstant constant) {
        return wrapped.decodeDeoptReason(constant);
    }

    @Override
    public DeoptimizationAction decodeDeoptAction(JavaConstant constant) {
        return wrapped.decodeDeoptAction(constant);
    }

    @Override
    public int decodeDebugId(JavaConstant constant) {
        return wrapped.decodeDebugId(constant);
    }

    @Override
    public int getArrayBaseOffset(JavaKind elementKind) {
        return wrapped.getArrayBaseOffset(elementKind);
    }

    @Override
    public int getArrayIndexScale(JavaKind elementKind) {
        return wrapped.getArrayIndexScale(elementKind);
    }
}
