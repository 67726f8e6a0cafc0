/*
 * Builds native signatures from a return type and argument types, then calls native functions
 * through them or wraps managed executables as closures. The builder keeps the return type and an
 * immutable chain of argument states. build turns these into a CachedSignatureInfo, which holds
 * the function descriptor, one argument node per argument and a downcall handle linked on first
 * use, and wraps it in a PanamaSignature. Call sends calls straight to a symbol's address or, for
 * other function values, goes through interop. CreateClosure makes closures from the same info.
 * setReturnType must come before build, because the info constructor reads the return type's
 * layout.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

/** A native signature of this backend. */
final class PanamaSignature {

    /**
     * Several signatures can share one info, because the cached build path passes the same object
     * each time.
     */
    final CachedSignatureInfo signatureInfo;

    private PanamaSignature(CachedSignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    /**
     * Flattens the argument chain into an array in declaration order and keeps the varargs start,
     * where -1 means fixed arity.
     */
    static CachedSignatureInfo prepareSignatureInfo(PanamaType retType, ArgsState argsState) {
        return new CachedSignatureInfo(retType, argsState.getTypes(), argsState.firstVarargs);
    }

    /** The argument types added so far, as a chain, and where variadic arguments start (or -1). */
    static final class ArgsState {

        /**
         * The empty start of every chain: no arguments, no previous state, and -1 for no variadic
         * part.
         */
        static final ArgsState NO_ARGS = new ArgsState(null, null, 0, -1);

        final ArgsState prev;
        final PanamaType lastType;
        final int argCount;
        final int firstVarargs;

        private ArgsState(ArgsState prev, PanamaType lastType, int argCount, int firstVarargs) {
            this.prev = prev;
            this.lastType = lastType;
            this.argCount = argCount;
            this.firstVarargs = firstVarargs;
        }

        /**
         * Returns a new state and leaves this one as it is, so states can be kept and reached
         * again; the varargs start carries over. E.g. addArg(int), makeVarargs(), addArg(double)
         * gives argCount 2 and firstVarargs 1.
         */
        ArgsState addArg(PanamaType type) {
            return new ArgsState(this, type, argCount + 1, firstVarargs);
        }

        /**
         * Sets firstVarargs to the current count, so the next argument added is the first variadic
         * one. It copies prev and lastType instead of linking to this state, which keeps the chain
         * exactly argCount links long, as getTypes needs.
         */
        ArgsState makeVarargs() {
            return new ArgsState(prev, lastType, argCount, argCount);
        }

        PanamaType[] getTypes() {
            PanamaType[] types = new PanamaType[argCount];
            ArgsState state = this;
            // Fills the array from its end while walking back through the chain: for three
            // arguments, types[2] comes from this state, types[1] from prev, types[0] from
            // prev.prev. It stops before the empty start with its null type, and with no arguments
            // it returns an empty array.
            for (int i = argCount - 1; i >= 0; i--, state = state.prev) {
                types[i] = state.lastType;
            }
            return types;
        }
    }

    /**
     * What signatures of one shape share: their types, the function descriptor, the nodes that
     * convert arguments, and the method handle for calls.
     */
    static final class CachedSignatureInfo {

        final PanamaType retType;
        final PanamaType[] argTypes;
        final ArgumentNode[] argNodes;
        final FunctionDescriptor descriptor;
        private final int firstVarargs;
        private MethodHandle downcallHandle;

        CachedSignatureInfo(PanamaType retType, PanamaType[] argTypes, int firstVarargs) {
            this.retType = retType;
            this.argTypes = argTypes;
            this.firstVarargs = firstVarargs;
            this.argNodes = new ArgumentNode[argTypes.length];
            MemoryLayout[] layouts = new MemoryLayout[argTypes.length];
            for (int i = 0; i < argTypes.length; i++) {
                argNodes[i] = argTypes[i].createArgumentNode();
                layouts[i] = argTypes[i].layout;
            }
            // A void return type has no layout, so it needs the void descriptor; e.g. SINT32 over
            // (DOUBLE, POINTER) gives JAVA_INT over (JAVA_DOUBLE, JAVA_LONG).
            this.descriptor = retType.layout == null ? FunctionDescriptor.ofVoid(layouts) : FunctionDescriptor.of(retType.layout, layouts);
        }

        /** Takes the function's address first, then the arguments. */
        synchronized MethodHandle getDowncallHandle() {
            // The handle is linked on first use. The method is synchronized, so concurrent first
            // callers link it only once and all see the same handle.
            if (downcallHandle == null) {
                Linker linker = Linker.nativeLinker();
                // With the option, arguments from index firstVarargs on use the platform's
                // variadic calling convention.
                downcallHandle = firstVarargs < 0 ? linker.downcallHandle(descriptor) : linker.downcallHandle(descriptor, Linker.Option.firstVariadicArg(firstVarargs));
            }
            return downcallHandle;
        }

        /** The Java type of a closure's entry: the carriers of the return and argument types. */
        MethodType upcallType() {
            Class<?>[] params = new Class<?>[argTypes.length];
            for (int i = 0; i < params.length; i++) {
                params[i] = argTypes[i].carrier();
            }
            // Uses each type's carrier: void for a void return, long for pointers, MemorySegment
            // for strings. E.g. SINT32 over (DOUBLE, POINTER) gives (double, long)int.
            return MethodType.methodType(retType.carrier(), params);
        }
    }

    static final class PanamaSignatureBuilder {

        PanamaType retType;
        ArgsState argsState = ArgsState.NO_ARGS;

        void setReturnType(Object type) {
            // A type that is not a PanamaType fails here with a ClassCastException.
            retType = (PanamaType) type;
        }

        void makeVarargs() {
            argsState = argsState.makeVarargs();
        }

        static final class AddArgument {

            private AddArgument() {
            }

            static void doCached(PanamaSignatureBuilder builder, @SuppressWarnings("unused") PanamaType type, @SuppressWarnings("unused") PanamaType cachedType,
                            @SuppressWarnings("unused") ArgsState oldState, ArgsState newState) {
                // The caller supplies newState, already derived from the cached old state and
                // type, so this path only stores it.
                builder.argsState = newState;
            }

            static void doGeneric(PanamaSignatureBuilder builder, PanamaType type) {
                // Allocates a new state on every call.
                builder.argsState = builder.argsState.addArg(type);
            }
        }

        static final class Build {

            private Build() {
            }

            static Object doCached(@SuppressWarnings("unused") PanamaSignatureBuilder builder, @SuppressWarnings("unused") PanamaType retType, @SuppressWarnings("unused") ArgsState argsState,
                            @SuppressWarnings("unused") NFIBackendSignatureBuilderLibrary library, CachedSignatureInfo signatureInfo) {
                // Reuses the cached info, so signatures of this shape share one descriptor, one
                // set of argument nodes and one downcall handle.
                return new PanamaSignature(signatureInfo);
            }

            static Object doGeneric(PanamaSignatureBuilder builder, @SuppressWarnings("unused") NFIBackendSignatureBuilderLibrary library) {
                // Makes new info on every call, with its own downcall handle linked on its first
                // call.
                return new PanamaSignature(prepareSignatureInfo(builder.retType, builder.argsState));
            }
        }
    }

    static final class Call {

        private Call() {
        }

        static Object callPanama(PanamaSignature signature, PanamaSymbol symbol, Object[] args, FunctionExecuteNode functionExecute) throws ArityException, UnsupportedTypeException {
            return functionExecute.execute(symbol.address, signature, args);
        }

        /** Calls a function that is no symbol of a library: a pointer, or something that becomes one. */
        static Object callGeneric(PanamaSignature signature, Object function, Object[] args, InteropLibrary interop, Node node, InlinedBranchProfile isExecutable,
                        InlinedBranchProfile toNative, InlinedBranchProfile error, FunctionExecuteNode functionExecute) throws ArityException, UnsupportedTypeException {
            try {
                // An executable is run through interop with its arguments unconverted. Anything
                // else is asked to go native, and then the pointer check is repeated.
                if (!interop.isPointer(function)) {
                    if (interop.isExecutable(function)) {
                        isExecutable.enter(node);
                        return interop.execute(function, args);
                    }
                    toNative.enter(node);
                    interop.toNative(function);
                }
                if (interop.isPointer(function)) {
                    // The raw address is wrapped as a zero-length segment for the execute node.
                    return functionExecute.execute(MemorySegment.ofAddress(interop.asPointer(function)), signature, args);
                }
            } catch (UnsupportedMessageException e) {
                // falls through to the error below
            }
            // Reached when the value is still no pointer after toNative, or when toNative,
            // asPointer or execute report an unsupported message. Arity and type errors from
            // execute propagate as they are.
            error.enter(node);
            throw UnsupportedTypeException.create(new Object[]{function}, "Not a function or pointer");
        }
    }

    static final class CreateClosure {

        private CreateClosure() {
        }

        static PanamaClosure doCachedExecutable(@SuppressWarnings("unused") PanamaSignature signature, @SuppressWarnings("unused") Object executable,
                        @SuppressWarnings("unused") CachedSignatureInfo cachedSignatureInfo, @SuppressWarnings("unused") Object cachedExecutable, PanamaClosure.MonomorphicClosureInfo cachedClosureInfo) {
            // The info is cached for one executable, so no executable is passed here.
            return cachedClosureInfo.createClosure();
        }

        static PanamaClosure doCachedSignature(@SuppressWarnings("unused") PanamaSignature signature, Object executable, @SuppressWarnings("unused") CachedSignatureInfo cachedSignatureInfo,
                        PanamaClosure.PolymorphicClosureInfo cachedClosureInfo) {
            // The info is cached per signature shape, and the executable is handed over on each
            // call.
            return cachedClosureInfo.createClosure(executable);
        }

        static PanamaClosure createClosure(PanamaSignature signature, Object executable) {
            // Makes new polymorphic info from the signature's info on every call.
            return PanamaClosure.PolymorphicClosureInfo.create(signature.signatureInfo).createClosure(executable);
        }
    }
}
