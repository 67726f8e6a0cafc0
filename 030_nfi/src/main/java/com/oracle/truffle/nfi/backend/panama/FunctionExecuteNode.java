/*
 * Calls a native function through a signature's cached downcall handle: each argument is converted
 * to native form, the function's address goes first, and the result is converted back. An
 * exception that a closure's function threw during the call is taken from PanamaClosure's
 * per-thread slot and rethrown here.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;

import java.lang.foreign.MemorySegment;

/** Calls a native function at an address through a signature. */
abstract class FunctionExecuteNode extends Node {

    abstract Object execute(MemorySegment address, PanamaSignature signature, Object[] args) throws ArityException, UnsupportedTypeException;

    static Object doCall(MemorySegment address, PanamaSignature signature, Object[] args) throws ArityException, UnsupportedTypeException {
        PanamaSignature.CachedSignatureInfo info = signature.signatureInfo;
        if (args.length != info.argTypes.length) {
            // Expected minimum and maximum are both the declared count: a two-argument signature
            // given three arguments reports 2 to 2, got 3.
            throw ArityException.create(info.argTypes.length, info.argTypes.length, args.length);
        }
        Object[] nativeArgs = new Object[args.length + 1];
        nativeArgs[0] = address;
        for (int i = 0; i < args.length; i++) {
            nativeArgs[i + 1] = info.argNodes[i].execute(args[i]);
        }
        return info.retType.toManaged(invoke(info, nativeArgs));
    }

    @CompilerDirectives.TruffleBoundary
    private static Object invoke(PanamaSignature.CachedSignatureInfo info, Object[] nativeArgs) {
        try {
            Object result = info.getDowncallHandle().invokeWithArguments(nativeArgs);
            Throwable pending = PanamaClosure.PENDING_EXCEPTION.get();
            if (pending != null) {
                // Removed before the throw so that a later native call on this thread does not
                // rethrow it.
                PanamaClosure.PENDING_EXCEPTION.remove();
                throw pending;
            }
            return result;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
