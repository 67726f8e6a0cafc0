// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import com.oracle.svm.hosted.meta.HostedType;

import java.util.List;

import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

/** A signature whose parameter and return types are resolved types of one kind. */
public final class ResolvedSignature<T extends JavaType> implements Signature {
    private final List<T> parameterTypes;
    private final T returnType;

    private ResolvedSignature(List<T> parameterTypes, T returnType) {
        this.parameterTypes = List.copyOf(parameterTypes);
        this.returnType = returnType;
    }

    /** The signature of the given parameter and return types. */
    public static <T extends JavaType> ResolvedSignature<T> fromList(List<T> parameterTypes, T returnType) {
        return new ResolvedSignature<>(parameterTypes, returnType);
    }

    @Override
    public int getParameterCount(boolean receiver) {
        return parameterTypes.size() + (receiver ? 1 : 0);
    }

    @Override
    public T getParameterType(int index, ResolvedJavaType accessingClass) {
        return parameterTypes.get(index);
    }

    @Override
    public T getReturnType(ResolvedJavaType accessingClass) {
        return returnType;
    }

    public T getReturnType() {
        return returnType;
    }

    /** The parameter types; the receiver is not among them. */
    public List<T> toParameterList(ResolvedJavaType receiverType) {
        // The receiver type is ignored in this stub; the builder's class puts a non-null receiver
        // type first.
        return parameterTypes;
    }

    public T getParameterType(int index) {
        return parameterTypes.get(index);
    }
}
