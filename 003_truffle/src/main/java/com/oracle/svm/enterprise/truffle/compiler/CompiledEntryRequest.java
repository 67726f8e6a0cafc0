package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.graal.isolated.ClientHandle;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.graal.meta.SubstrateSignature;

import jdk.vm.ci.meta.JavaConstant;

/**
 * The compiler isolate's copy of a typed entry method; it refers through a handle to the
 * installed entry method of the client isolate.
 */
final class CompiledEntryRequest extends TypedEntryMethod {

    /**
     * Handle to the installed method in the client isolate, which is the one the compiled code is
     * installed into.
     */
    final ClientHandle<TypedEntryInstalledMethod> clientMethod;

    /**
     * The name, signature, constants, isIndirect and original go to TypedEntryMethod as given;
     * this class adds only the handle.
     */
    CompiledEntryRequest(ClientHandle<TypedEntryInstalledMethod> clientMethod, String name, SubstrateSignature signature, JavaConstant[] constants, boolean isIndirect,
                    SharedRuntimeMethod original) {
        super(name, signature, constants, isIndirect, original);
        this.clientMethod = clientMethod;
    }
}
