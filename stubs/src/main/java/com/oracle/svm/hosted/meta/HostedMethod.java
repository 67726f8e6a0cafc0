// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.infrastructure.DelegatingJavaMethod;
import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;

import com.oracle.svm.common.meta.MethodVariant;

import jdk.vm.ci.meta.ResolvedJavaType;

/** A method as the image's compiler sees it, wrapping the analysis's method. */
public class HostedMethod implements com.oracle.svm.core.meta.SharedMethod, MethodVariant, DelegatingJavaMethod {
    protected final HostedUniverse universe;
    public final AnalysisMethod wrapped;
    public final com.oracle.svm.hosted.code.CompilationInfo compilationInfo;

    public HostedMethod(HostedUniverse universe, AnalysisMethod wrapped) {
        this.universe = universe;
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
    public HostedType getDeclaringClass() {
        return universe.lookup(wrapped.getDeclaringClass());
    }

    @Override
    public ResolvedSignature<HostedType> getSignature() {
        ResolvedSignature<AnalysisType> signature = wrapped.getSignature();
        return ResolvedSignature.fromList(signature.toParameterList(null).stream().map(universe::lookup).toList(), universe.lookup(signature.getReturnType()));
    }

    @Override
    public boolean isEntryPoint() {
        return wrapped.isEntryPoint();
    }

    private int codeAddressOffset;

    public int getCodeAddressOffset() {
        return codeAddressOffset;
    }

    /** Set when the code section is laid out. */
    public void setCodeAddressOffset(int offset) {
        this.codeAddressOffset = offset;
    }

    /** The methods a call of this one can reach; the universe fills them in. */
    protected HostedMethod[] implementations = EMPTY_ARRAY;

    public HostedMethod[] getImplementations() {
        return implementations;
    }

    public static final HostedMethod[] EMPTY_ARRAY = new HostedMethod[0];

    public boolean isDeoptTarget() {
        // Always false here, unlike the builder, where a deoptimization target variant answers
        // true.
        return false;
    }

    public int getQualifiedName() {
        return 0;
    }

    public HostedMethod getOrCreateMethodVariant(Object arg0) {
        // Gives null in this stub, unlike the builder, which makes the variant when there is none
        // yet.
        return null;
    }

    /** The key of the variant this method is, or null for the original method. */
    protected MethodVariant.MethodVariantKey variantKey;

    @Override
    public boolean isOriginalMethod() {
        return variantKey == null;
    }

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        return wrapped.isInVirtualMethodTable(resolved instanceof HostedType hosted ? hosted.getWrapped() : resolved);
    }

    @Override
    public String toString() {
        return "HostedMethod<" + format("%H.%n(%p)") + ">";
    }
}
