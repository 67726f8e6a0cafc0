// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;

/**
 * The compiler's view of the meta access: it hands out the hosted types and members; the rest it
 * asks the analysis's meta access.
 */
public class HostedMetaAccess implements jdk.vm.ci.meta.MetaAccessProvider {
    private final HostedUniverse universe;
    private final AnalysisMetaAccess aMetaAccess;

    public HostedMetaAccess(HostedUniverse universe, AnalysisMetaAccess aMetaAccess) {
        this.universe = universe;
        this.aMetaAccess = aMetaAccess;
    }

    @Override
    public HostedMethod lookupJavaMethod(java.lang.reflect.Executable method) {
        return universe.lookup(aMetaAccess.lookupJavaMethod(method));
    }

    @Override
    public HostedField lookupJavaField(java.lang.reflect.Field field) {
        return universe.lookup(aMetaAccess.lookupJavaField(field));
    }

    @Override
    public HostedType lookupJavaType(Class<?> clazz) {
        return universe.lookup(aMetaAccess.lookupJavaType(clazz));
    }

    @Override
    public HostedType lookupJavaType(jdk.vm.ci.meta.JavaConstant constant) {
        return universe.lookup(aMetaAccess.lookupJavaType(constant));
    }

    @Override
    public long getMemorySize(jdk.vm.ci.meta.JavaConstant constant) {
        return aMetaAccess.getMemorySize(constant);
    }

    @Override
    public jdk.vm.ci.meta.Signature parseMethodDescriptor(String methodDescriptor) {
        return aMetaAccess.parseMethodDescriptor(methodDescriptor);
    }

    @Override
    public jdk.vm.ci.meta.JavaConstant encodeDeoptActionAndReason(jdk.vm.ci.meta.DeoptimizationAction action, jdk.vm.ci.meta.DeoptimizationReason reason, int debugId) {
        return aMetaAccess.encodeDeoptActionAndReason(action, reason, debugId);
    }

    @Override
    public jdk.vm.ci.meta.JavaConstant encodeSpeculation(jdk.vm.ci.meta.SpeculationLog.Speculation speculation) {
        return aMetaAccess.encodeSpeculation(speculation);
    }

    @Override
    public jdk.vm.ci.meta.SpeculationLog.Speculation decodeSpeculation(jdk.vm.ci.meta.JavaConstant constant, jdk.vm.ci.meta.SpeculationLog speculationLog) {
        return aMetaAccess.decodeSpeculation(constant, speculationLog);
    }

    @Override
    public jdk.vm.ci.meta.DeoptimizationReason decodeDeoptReason(jdk.vm.ci.meta.JavaConstant constant) {
        return aMetaAccess.decodeDeoptReason(constant);
    }

    @Override
    public jdk.vm.ci.meta.DeoptimizationAction decodeDeoptAction(jdk.vm.ci.meta.JavaConstant constant) {
        return aMetaAccess.decodeDeoptAction(constant);
    }

    @Override
    public int decodeDebugId(jdk.vm.ci.meta.JavaConstant constant) {
        return aMetaAccess.decodeDebugId(constant);
    }

    @Override
    public int getArrayBaseOffset(jdk.vm.ci.meta.JavaKind elementKind) {
        return aMetaAccess.getArrayBaseOffset(elementKind);
    }

    @Override
    public int getArrayIndexScale(jdk.vm.ci.meta.JavaKind elementKind) {
        return aMetaAccess.getArrayIndexScale(elementKind);
    }

    public HostedUniverse getUniverse() {
        return universe;
    }
}
