// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.meta;

import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

/** The signature of a method as the image's run-time compiler sees it; the receiver is not among the parameters. */
public class SubstrateSignature implements Signature {
    private final SubstrateType[] parameterTypes;
    private final SubstrateType returnType;

    public SubstrateSignature(SubstrateType[] parameterTypes, SubstrateType returnType) {
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
    }

    @Override
    public int getParameterCount(boolean receiver) {
        return parameterTypes.length + (receiver ? 1 : 0);
    }

    @Override
    public SubstrateType getParameterType(int index, ResolvedJavaType accessingClass) {
        return parameterTypes[index];
    }

    @Override
    public SubstrateType getReturnType(ResolvedJavaType accessingClass) {
        return returnType;
    }
}
