/*
 * Runs a native call for a function pointer, a signature and an argument array, by one of two
 * routes. One route goes through a per-signature call target. The other serializes the arguments
 * straight into a fresh argument buffer. Both check that the argument count equals the signature's
 * arity, serialize each argument in order with a NativeArgumentLibrary, and hand the buffer to the
 * current NFIContext's executeNative. The per-signature root node wraps an uncached instance of
 * this node and rethrows its checked exceptions unchanged.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.BranchProfile;

/** Calls a native function: writes the arguments into a buffer, then calls through the context. */
abstract class FunctionExecuteNode extends Node {

    /**
     * Resolved by the language class; get() yields the current NFIContext each time it is called.
     */
    private static final ContextReference<NFIContext> CONTEXT = ContextReference.create(NFILanguageImpl.class);

    public abstract Object execute(NativePointer function, LibFFISignature signature, Object[] args) throws ArityException, UnsupportedTypeException;

    /** A call of one signature: its call target takes the function, then the arguments. */
    static DirectCallNode createCachedSignatureCall(LibFFISignature signature) {
        return DirectCallNode.create(new SignatureExecuteRootNode(signature).getCallTarget());
    }

    static Object cachedSignature(NativePointer function, @SuppressWarnings("unused") LibFFISignature signature, Object[] args, @SuppressWarnings("unused") LibFFISignature cachedSignature,
                    DirectCallNode execute) {
        // The signature already lives in the call target's root node, so only the function and the
        // arguments are passed, in the order SignatureExecuteRootNode reads them.
        return execute.call(function, args);
    }

    static Object cachedArgCount(NativePointer function, LibFFISignature signature, Object[] args, @SuppressWarnings("unused") NFILanguageImpl language, NativeArgumentLibrary[] libraries,
                    @SuppressWarnings("unused") IndirectCallNode slowPathCall, BranchProfile exception) throws ArityException, UnsupportedTypeException {
        LibFFIType[] argTypes = signature.getArgTypes();
        if (args.length != argTypes.length) {
            exception.enter();
            // Minimum and maximum arity are both the signature's length. With two argument types
            // and three arguments this throws (2, 2, 3). The profile keeps the throw path out of
            // compiled code until it is reached.
            throw ArityException.create(argTypes.length, argTypes.length, args.length);
        }
        // Created only after the arity check, sized from the signature's types.
        NativeArgumentBuffer buffer = signature.createBuffer();
        for (int i = 0; i < argTypes.length; i++) {
            // Order matters: the buffer writes slots one after the other, so argument i lands in
            // slot i. Each position has its own library, so its cache tracks the types seen at
            // that position.
            libraries[i].serialize(argTypes[i], buffer, args[i]);
        }
        return CONTEXT.get().executeNative(function, signature, buffer);
    }

    static Object genericExecute(NativePointer function, LibFFISignature signature, Object[] args, NativeArgumentLibrary nativeArguments, @SuppressWarnings("unused") NFILanguageImpl language)
                    throws ArityException, UnsupportedTypeException {
        LibFFIType[] argTypes = signature.getArgTypes();
        if (args.length != argTypes.length) {
            // Same exact-arity check as cachedArgCount, but with no branch profile.
            throw ArityException.create(argTypes.length, argTypes.length, args.length);
        }
        NativeArgumentBuffer buffer = signature.createBuffer();
        for (int i = 0; i < argTypes.length; i++) {
            nativeArguments.serialize(argTypes[i], buffer, args[i]);
        }
        return CONTEXT.get().executeNative(function, signature, buffer);
    }

    static NativeArgumentLibrary[] getGenericNativeArgumentLibraries(int count) {
        NativeArgumentLibrary[] libraries = new NativeArgumentLibrary[count];
        for (int i = 0; i < count; i++) {
            // Each library is dispatched with a limit of 3 cached receiver kinds before it turns
            // generic.
            libraries[i] = LibraryFactory.resolve(NativeArgumentLibrary.class).createDispatched(3);
        }
        return libraries;
    }

    private static final class SignatureExecuteRootNode extends RootNode {

        private final LibFFISignature signature;
        /**
         * The uncached node serves any signature, so a root node per signature needs no
         * specialization of its own.
         */
        @Child private FunctionExecuteNode execute = FunctionExecuteNodeGen.getUncached();

        SignatureExecuteRootNode(LibFFISignature signature) {
            // The root node is created without a language.
            super(null);
            this.signature = signature;
        }

        @Override
        protected Object execute(VirtualFrame frame) {
            // Frame arguments follow cachedSignature: index 0 is the function pointer, index 1 the
            // argument array.
            Object[] arguments = frame.getArguments();
            try {
                return execute.execute((NativePointer) arguments[0], signature, (Object[]) arguments[1]);
            } catch (ArityException | UnsupportedTypeException e) {
                // The caller of the call target declares these; they pass through unwrapped.
                throw FunctionExecuteNode.<RuntimeException> sneakyThrow(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneakyThrow(Exception e) throws E {
        // Erasure removes the cast, so a checked exception leaves the method neither declared nor
        // wrapped.
        throw (E) e;
    }
}
