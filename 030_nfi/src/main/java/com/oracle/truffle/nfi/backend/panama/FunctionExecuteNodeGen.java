/*
 * create gives a fresh call node each time, while getUncached returns one shared instance. Either
 * way, execute hands the target address, the signature and the arguments straight to
 * FunctionExecuteNode.doCall.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;

import java.lang.foreign.MemorySegment;

/** The function calls; each one converts its arguments with the nodes of its signature. */
final class FunctionExecuteNodeGen extends FunctionExecuteNode {

    /**
     * A single instance is returned by getUncached, while create always builds a new node.
     */
    private static final FunctionExecuteNodeGen UNCACHED = new FunctionExecuteNodeGen();

    private FunctionExecuteNodeGen() {
    }

    static FunctionExecuteNode create() {
        return new FunctionExecuteNodeGen();
    }

    static FunctionExecuteNode getUncached() {
        return UNCACHED;
    }

    @Override
    Object execute(MemorySegment address, PanamaSignature signature, Object[] args) throws ArityException, UnsupportedTypeException {
        return doCall(address, signature, args);
    }
}
