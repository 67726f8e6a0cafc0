/*
 * Typed entry method that refers to an EnterpriseInstalledMethod through a client handle rather
 * than a direct reference, for use by compilations inside a compilation isolate.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.graal.isolated.ClientHandle;
import com.oracle.svm.graal.isolated.IsolatedCompilationMethod;
import com.oracle.svm.graal.meta.SubstrateSignature;

import jdk.vm.ci.meta.JavaConstant;

final class IsolatedCompiledMethod extends TypedEntryMethod implements IsolatedCompilationMethod<EnterpriseInstalledMethod> {
    /**
     * Handle to the mirrored method; getMirror may be called from uninterruptible code, so it does
     * nothing beyond returning this field.
     */
    private final ClientHandle<EnterpriseInstalledMethod> mirrorHandle;

    IsolatedCompiledMethod(ClientHandle<EnterpriseInstalledMethod> mirrorHandle, String methodName, SubstrateSignature methodSignature, JavaConstant[] parsedLocations, boolean hasStack,
                    SharedRuntimeMethod methodToAdapter) {
        super(methodName, methodSignature, parsedLocations, hasStack, methodToAdapter);
        this.mirrorHandle = mirrorHandle;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public ClientHandle<EnterpriseInstalledMethod> getMirror() {
        return mirrorHandle;
    }
}
