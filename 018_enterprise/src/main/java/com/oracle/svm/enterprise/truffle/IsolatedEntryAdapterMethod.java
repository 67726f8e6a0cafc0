/*
 * Entry adapter method that also carries a client handle to a mirrored EntryAdapterMethod, exposed
 * through getMirror.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.graal.isolated.ClientHandle;
import com.oracle.svm.graal.isolated.IsolatedCompilationMethod;

import jdk.vm.ci.meta.Signature;

final class IsolatedEntryAdapterMethod extends EntryAdapterMethod implements IsolatedCompilationMethod<EntryAdapterMethod> {
    /**
     * Set once at construction and handed back unchanged by getMirror.
     */
    private final ClientHandle<EntryAdapterMethod> mirrorHandle;

    IsolatedEntryAdapterMethod(String methodName, Signature methodSignature, ClientHandle<EntryAdapterMethod> mirrorHandle) {
        super(methodName, methodSignature);
        this.mirrorHandle = mirrorHandle;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public ClientHandle<EntryAdapterMethod> getMirror() {
        return mirrorHandle;
    }
}
