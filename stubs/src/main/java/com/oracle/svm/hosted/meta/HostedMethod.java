// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import com.oracle.svm.common.meta.MethodVariant;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method as the image's compiler sees it, wrapping the analysis's method. */
public abstract class HostedMethod implements com.oracle.svm.core.meta.SharedMethod, MethodVariant {
    public final AnalysisMethod wrapped;
    public final com.oracle.svm.hosted.code.CompilationInfo compilationInfo;

    protected HostedMethod(AnalysisMethod wrapped) {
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
    public abstract HostedType getDeclaringClass();

    @Override
    public abstract ResolvedSignature<HostedType> getSignature();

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
}
