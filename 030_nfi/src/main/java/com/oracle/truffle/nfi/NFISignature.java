/*
 * A SignatureBuilder is fed a return type and arguments, each step updating the backend's builder,
 * the front end's type list and the chain of argument kinds together; Build then asks the backend
 * for its signature and wraps it with those types. A signature built with a SignatureCachedState
 * shares with others of its shape the argument chain and a lazily made call target that runs one
 * per-shape call node for any of them. Calls go through a CallSignatureNode, with the function as
 * receiver.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;
import com.oracle.truffle.nfi.backend.spi.util.ProfiledArrayBuilder;

/**
 * A native signature as the front end sees it: the backend's signature, the front end types of
 * the return value and the arguments, and the state that signatures of the same shape share.
 */
final class NFISignature {

    final Object nativeSignature;
    final NFIType retType;
    final NFIType[] argTypes;
    /**
     * Sum of the managed counts of the argument kinds, so it is less than argTypes.length when
     * some arguments are injected.
     */
    final int managedArgCount;
    /** Null for signatures built without caching; calls through them take the slow path. */
    final SignatureCachedState cachedState;

    NFISignature(Object nativeSignature, NFIType retType, NFIType[] argTypes, int managedArgCount, SignatureCachedState cachedState) {
        this.nativeSignature = nativeSignature;
        this.retType = retType;
        this.argTypes = argTypes;
        this.managedArgCount = managedArgCount;
        this.cachedState = cachedState;
    }

    Object call(Object function, Object[] args, CallSignatureNode call) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
        // The function is the receiver; the node passed in does the conversions and the call.
        return call.execute(this, function, args);
    }

    Object bind(Object function) {
        // Pairs the function with this signature in a symbol.
        return new NFISymbol(function, this);
    }

    /** A managed function that native code can call through this signature, made by the backend. */
    Object createClosure(Object executable, NFIBackendSignatureLibrary backendLibrary) {
        // The backend is given its own signature, not this one.
        return backendLibrary.createClosure(nativeSignature, executable);
    }

    /**
     * The argument types added so far, as a chain: each state knows the state before it and the
     * kind of its last argument.
     */
    static final class ArgsCachedState {

        /**
         * The root of every chain: prev and argType are null and both counts are 0.
         */
        static final ArgsCachedState NO_ARGS = new ArgsCachedState(null, null);

        final ArgsCachedState prev;
        final TypeCachedState argType;
        final int nativeArgCount;
        final int managedArgCount;

        private ArgsCachedState(ArgsCachedState prev, TypeCachedState argType) {
            this.prev = prev;
            this.argType = argType;
            // Each link adds one native argument and the managed count of its kind; int, injected,
            // double with managed counts 1, 0, 1 give 3 native and 2 managed.
            this.nativeArgCount = prev == null ? 0 : prev.nativeArgCount + 1;
            this.managedArgCount = prev == null ? 0 : prev.managedArgCount + argType.managedArgCount;
        }

        /**
         * Links are never changed, so chains that share a prefix share its links.
         */
        ArgsCachedState addArg(TypeCachedState type) {
            return new ArgsCachedState(this, type);
        }

        /** The kind of argument at the index. */
        TypeCachedState get(int index) {
            ArgsCachedState state = this;
            // Walks back from the last argument: with nativeArgCount 3, get(0) steps back twice,
            // from index 2 to 1 to 0, so the cost grows with the distance from the end.
            for (int i = nativeArgCount - 1; i > index; i--) {
                state = state.prev;
            }
            return state.argType;
        }
    }

    /** What signatures of one shape share: the kinds of their types and the calls made for them. */
    static final class SignatureCachedState {

        final TypeCachedState retType;
        final ArgsCachedState args;
        private CallTarget polymorphicSignatureCall;

        private SignatureCachedState(TypeCachedState retType, ArgsCachedState args) {
            this.retType = retType;
            this.args = args;
        }

        static SignatureCachedState create(SignatureBuilder builder) {
            // Takes the builder's return kind and argument chain as they stand when called.
            return new SignatureCachedState(builder.retTypeState, builder.argsState);
        }

        CallSignatureNode createOptimizedSignatureCall() {
            // Asks for a node built from this shape's return and argument kinds.
            return CallSignatureNodeFactory.OptimizedCallSignatureNodeGen.create(retType, args);
        }

        /** One call target for all signatures of this shape; its arguments: signature, function, arguments. */
        synchronized CallTarget getPolymorphicSignatureCall() {
            // The method is synchronized, so threads that race here all get the one call target
            // created first.
            if (polymorphicSignatureCall == null) {
                polymorphicSignatureCall = new SignatureCallRootNode(createOptimizedSignatureCall()).getCallTarget();
            }
            return polymorphicSignatureCall;
        }
    }

    private static final class SignatureCallRootNode extends RootNode {

        @Child private CallSignatureNode call;

        SignatureCallRootNode(CallSignatureNode call) {
            super(null);
            this.call = insert(call);
        }

        @Override
        protected Object execute(VirtualFrame frame) {
            // Index 0 is cast to NFISignature and index 2 to Object[], so callers must pass the
            // three values in that order.
            Object[] arguments = frame.getArguments();
            try {
                return call.execute((NFISignature) arguments[0], arguments[1], (Object[]) arguments[2]);
            } catch (ArityException | UnsupportedTypeException | UnsupportedMessageException e) {
                // The caller of the call target declares these; they pass through unwrapped.
                throw NFISignature.<RuntimeException> sneakyThrow(e);
            }
        }
    }

    /**
     * The cast to a type variable is unchecked and erased, so the checked exception leaves as it
     * is while the compiler sees only E, here RuntimeException, and needs no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneakyThrow(Exception e) throws E {
        throw (E) e;
    }

    /** Builds a signature for the front end and, alongside, the backend's signature. */
    static final class SignatureBuilder {

        final Object backendBuilder;
        final ProfiledArrayBuilder<NFIType> argTypes;
        /**
         * Starts at the empty chain and is replaced by a longer one on each added argument.
         */
        ArgsCachedState argsState = ArgsCachedState.NO_ARGS;
        /**
         * Both stay null until a return type is set; Build reads retType as it is.
         */
        TypeCachedState retTypeState;
        NFIType retType;

        SignatureBuilder(Object backendBuilder, ProfiledArrayBuilder<NFIType> argTypes) {
            this.backendBuilder = backendBuilder;
            this.argTypes = argTypes;
        }

        void makeVarargs(NFIBackendSignatureBuilderLibrary backendLibrary) {
            // Only the backend's builder changes; the front end types and counts are untouched.
            backendLibrary.makeVarargs(backendBuilder);
        }

        static final class AddArgument {

            private AddArgument() {
            }

            static void doCached(SignatureBuilder builder, NFIType type, @SuppressWarnings("unused") ArgsCachedState prevArgsState, @SuppressWarnings("unused") TypeCachedState argState,
                            ArgsCachedState newArgsState, NFIBackendSignatureBuilderLibrary backendLibrary) {
                // Both paths update the backend builder, the type list and the chain in the same
                // order; this one takes the new chain state from its caller instead of making one,
                // and does not read the previous state or kind.
                backendLibrary.addArgument(builder.backendBuilder, type.backendType);
                builder.argTypes.add(type);
                builder.argsState = newArgsState;
            }

            static void doGeneric(SignatureBuilder builder, NFIType type, NFIBackendSignatureBuilderLibrary backendLibrary) {
                backendLibrary.addArgument(builder.backendBuilder, type.backendType);
                builder.argTypes.add(type);
                // Allocates a new link on the current chain.
                builder.argsState = builder.argsState.addArg(type.cachedState);
            }
        }

        static final class SetReturnType {

            private SetReturnType() {
            }

            static void doSet(SignatureBuilder builder, NFIType type, NFIBackendSignatureBuilderLibrary backendLibrary) {
                backendLibrary.setReturnType(builder.backendBuilder, type.backendType);
                builder.retType = type;
                builder.retTypeState = type.cachedState;
            }
        }

        static final class Build {

            private Build() {
            }

            static NFISignature doCached(SignatureBuilder builder, SignatureCachedState cachedState, NFIBackendSignatureBuilderLibrary backendLibrary) {
                return build(builder, cachedState, backendLibrary);
            }

            static NFISignature doGeneric(SignatureBuilder builder, NFIBackendSignatureBuilderLibrary backendLibrary) {
                return build(builder, null, backendLibrary);
            }

            private static NFISignature build(SignatureBuilder builder, SignatureCachedState cachedState, NFIBackendSignatureBuilderLibrary backendLibrary) {
                // The backend builds first; the type array and managed count are then read from
                // the builder.
                Object nativeSignature = backendLibrary.build(builder.backendBuilder);
                return new NFISignature(nativeSignature, builder.retType, builder.argTypes.getFinalArray(), builder.argsState.managedArgCount, cachedState);
            }
        }
    }
}
