package com.oracle.truffle.nfi;

import com.oracle.truffle.api.dsl.NodeFactory;

/**
 * A type of a native signature: the backend's own type, the conversions to and from native that
 * the front end applies, and, for function pointer types, the signature of the function.
 */
final class NFIType {

    final TypeCachedState cachedState;
    final Object backendType;
    /**
     * Null for simple, array and environment types. For function pointer types it holds the
     * function's signature, which the conversions bind to or make closures from.
     */
    final Object runtimeData;

    NFIType(TypeCachedState cachedState, Object backendType, Object runtimeData) {
        this.cachedState = cachedState;
        this.backendType = backendType;
        this.runtimeData = runtimeData;
    }

    /**
     * What all types of one kind share: how many managed arguments a value of it takes (0 for a
     * value the backend injects), and the factories of its conversion nodes.
     */
    static final class TypeCachedState {

        /**
         * 1 for every simple, array and function pointer type. 0 only for the environment type.
         */
        final int managedArgCount;
        final NodeFactory<? extends ConvertTypeNode> toNative;
        final NodeFactory<? extends ConvertTypeNode> fromNative;

        TypeCachedState(int managedArgCount, NodeFactory<? extends ConvertTypeNode> toNative, NodeFactory<? extends ConvertTypeNode> fromNative) {
            this.managedArgCount = managedArgCount;
            this.toNative = toNative;
            this.fromNative = fromNative;
        }
    }
}
