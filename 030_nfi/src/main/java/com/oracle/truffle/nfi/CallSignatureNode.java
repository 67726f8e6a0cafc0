/*
 * Three ways of running a call share one argument walk: the slow path converts each value with
 * uncached conversions looked up from its type, the per-shape nodes hold one conversion node per
 * argument, and the indirect path runs a shared call target that wraps a per-shape node. In each
 * walk the index into the native arguments advances on every type, while a separate counter into
 * the managed arguments advances only on types whose managedArgCount is nonzero. The closure node
 * runs the same walk in reverse, and BackendSymbolUnwrapNode decides what receiver the backend's
 * call is given.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.NFISignature.ArgsCachedState;
import com.oracle.truffle.nfi.NFISignature.SignatureCachedState;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

/**
 * Calls through a signature: the managed arguments are converted to native, the backend calls the
 * function, and the result is converted back. Arguments that the backend injects take no managed
 * argument.
 */
abstract class CallSignatureNode extends Node {

    abstract Object execute(NFISignature signature, Object receiver, Object[] args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException;

    /** Calls any signature: one direct call per shape seen, then one indirect call for all. */
    abstract static class CachedCallSignatureNode extends CallSignatureNode {

        /**
         * Forwards to the per-shape node passed in; the cached state parameter is not read here.
         */
        static Object doOptimizedDirect(NFISignature signature, Object receiver, Object[] args, @SuppressWarnings("unused") SignatureCachedState cachedState, CallSignatureNode call)
                        throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            return call.execute(signature, receiver, args);
        }

        static Object doOptimizedIndirect(NFISignature signature, Object receiver, Object[] args, IndirectCallNode call) {
            // The call target receives the signature, the function and the arguments in that
            // order, and SignatureCallRootNode reads them back by index 0, 1 and 2; checked
            // exceptions come back through it unwrapped.
            return call.call(signature.cachedState.getPolymorphicSignatureCall(), signature, receiver, args);
        }

        static Object doSlowPath(NFISignature signature, Object receiver, Object[] args, Node node, InlinedBranchProfile exception, ConvertTypeNode.ConvertToNativeNode convertArg,
                        ConvertTypeNode.ConvertFromNativeNode convertRet, NFIBackendSignatureLibrary nativeLibrary, BackendSymbolUnwrapNode backendSymbolUnwrapNode)
                        throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // Arity is checked against the managed count, not argTypes.length, because injected
            // arguments take no managed value; giving the same number as minimum and maximum
            // reports that exactly that many were expected.
            if (args.length != signature.managedArgCount) {
                exception.enter(node);
                throw ArityException.create(signature.managedArgCount, signature.managedArgCount, args.length);
            }
            Object[] nativeArgs = new Object[signature.argTypes.length];
            int managed = 0;
            for (int i = 0; i < nativeArgs.length; i++) {
                NFIType type = signature.argTypes[i];
                // For argTypes int, injected, double and args a, b: slot 0 converts a, slot 1
                // converts null, slot 2 converts b, and managed ends at 2.
                Object arg = type.cachedState.managedArgCount == 0 ? null : args[managed++];
                nativeArgs[i] = convertArg.execute(node, type, arg);
            }
            // The receiver is unwrapped before the backend sees it, and the raw result is
            // converted through the return type.
            Object ret = nativeLibrary.call(signature.nativeSignature, backendSymbolUnwrapNode.execute(node, receiver), nativeArgs);
            return convertRet.execute(node, signature.retType, ret);
        }
    }

    /** Calls signatures of one shape, with a conversion node for each argument. */
    abstract static class OptimizedCallSignatureNode extends CallSignatureNode {

        /**
         * One node per native argument, fixed at construction from the shape's argument kinds, so
         * a node serves only signatures whose argTypes follow that shape.
         */
        @Children final ConvertTypeNode[] convertArgs;
        @Child ConvertTypeNode convertRet;

        OptimizedCallSignatureNode(TypeCachedState retType, ArgsCachedState argsState) {
            ConvertTypeNode[] converts = new ConvertTypeNode[argsState.nativeArgCount];
            for (int i = 0; i < converts.length; i++) {
                converts[i] = argsState.get(i).toNative.createNode();
            }
            // insert adopts the new nodes as children of this node.
            this.convertArgs = insert(converts);
            this.convertRet = insert(retType.fromNative.createNode());
        }

        /**
         * The loop bound is the length of a final array, so the loop can be unrolled; native slot
         * i uses convertArgs[i], while managed values are taken in order as in the slow path.
         */
        @ExplodeLoop
        Object doCall(NFISignature signature, Object receiver, Object[] args, InlinedBranchProfile exception, NFIBackendSignatureLibrary backendLibrary,
                        BackendSymbolUnwrapNode backendSymbolUnwrapNode) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            if (args.length != signature.managedArgCount) {
                exception.enter(this);
                throw ArityException.create(signature.managedArgCount, signature.managedArgCount, args.length);
            }
            Object[] nativeArgs = new Object[convertArgs.length];
            int managed = 0;
            for (int i = 0; i < convertArgs.length; i++) {
                NFIType type = signature.argTypes[i];
                Object arg = type.cachedState.managedArgCount == 0 ? null : args[managed++];
                nativeArgs[i] = convertArgs[i].execute(type, arg);
            }
            Object ret = backendLibrary.call(signature.nativeSignature, backendSymbolUnwrapNode.execute(this, receiver), nativeArgs);
            return convertRet.execute(signature.retType, ret);
        }
    }

    /**
     * The other direction, for closures: native calls a managed function. The native arguments
     * are converted to managed values, the function runs, and its result is converted to native.
     */
    abstract static class OptimizedCallClosureNode extends CallSignatureNode {

        @Children final ConvertTypeNode[] convertArgs;
        @Child ConvertTypeNode convertRet;

        /**
         * The reverse of the signature call: arguments are converted from native and the result to
         * native.
         */
        OptimizedCallClosureNode(TypeCachedState retType, ArgsCachedState argsState) {
            ConvertTypeNode[] converts = new ConvertTypeNode[argsState.nativeArgCount];
            for (int i = 0; i < converts.length; i++) {
                converts[i] = argsState.get(i).fromNative.createNode();
            }
            this.convertArgs = insert(converts);
            this.convertRet = insert(retType.toNative.createNode());
        }

        @ExplodeLoop
        Object doCall(NFISignature signature, Object receiver, Object[] args, Node node, InlinedBranchProfile exception, InteropLibrary interop)
                        throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // The native caller passes a value for every native argument, injected ones included,
            // so the count to match is the number of native arguments.
            if (args.length != convertArgs.length) {
                exception.enter(node);
                throw ArityException.create(convertArgs.length, convertArgs.length, args.length);
            }
            Object[] managedArgs = new Object[signature.managedArgCount];
            int managed = 0;
            for (int i = 0; i < convertArgs.length; i++) {
                NFIType type = signature.argTypes[i];
                // Values at injected positions are dropped: for argTypes int, injected, double and
                // args x, y, z, managedArgs holds the conversions of x and z.
                if (type.cachedState.managedArgCount != 0) {
                    managedArgs[managed++] = convertArgs[i].execute(type, args[i]);
                }
            }
            // The receiver is the managed executable; its result goes to native through the return
            // type.
            Object ret = interop.execute(receiver, managedArgs);
            return convertRet.execute(signature.retType, ret);
        }
    }

    /** Gives the backend its own symbol for a symbol that the front end bound. */
    abstract static class BackendSymbolUnwrapNode extends Node {

        abstract Object execute(Node node, Object symbol);

        /**
         * A symbol bound by the front end yields its nativeSymbol field.
         */
        static Object unwrapNFISymbol(NFISymbol symbol) {
            return symbol.nativeSymbol;
        }

        /**
         * Any other receiver goes to the backend unchanged.
         */
        static Object noUnwrap(Object symbol) {
            return symbol;
        }
    }
}
