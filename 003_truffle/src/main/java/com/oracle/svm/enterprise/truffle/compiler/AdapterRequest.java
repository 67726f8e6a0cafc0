package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.graal.isolated.ClientHandle;

import jdk.vm.ci.meta.Signature;

/**
 * The compiler isolate's copy of an adapter method; it refers through a handle to the adapter
 * method of the client isolate that the compiled code is installed for.
 */
final class AdapterRequest extends TypedEntryAdapterMethod {

    /**
     * Refers to the client's adapter by handle, not by object reference, since that adapter lives
     * in the other isolate.
     */
    final ClientHandle<TypedEntryAdapterMethod> clientMethod;

    AdapterRequest(String name, Signature signature, ClientHandle<TypedEntryAdapterMethod> clientMethod) {
        super(name, signature);
        this.clientMethod = clientMethod;
    }
}
