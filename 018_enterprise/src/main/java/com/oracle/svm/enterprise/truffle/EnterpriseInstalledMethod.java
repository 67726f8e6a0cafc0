/*
 * Typed entry method that takes the same inputs as TypedEntryMethod and also holds the installed
 * code it belongs to; EnterpriseInstalledCode.setAddress casts its method to this type.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.graal.meta.SubstrateSignature;

import jdk.vm.ci.meta.JavaConstant;

/**
 * {@link TypedEntryMethod} that keeps a reference to its {@link SubstrateInstalledCode}.
 */
final class EnterpriseInstalledMethod extends TypedEntryMethod {
    /**
     * Set once at construction; the constructor does not check it for null.
     */
    final SubstrateInstalledCode installedCode;

    EnterpriseInstalledMethod(String methodName, SubstrateSignature methodSignature, JavaConstant[] parsedLocations, boolean hasStack, SharedRuntimeMethod methodToAdapter,
                    SubstrateInstalledCode installedCode) {
        super(methodName, methodSignature, parsedLocations, hasStack, methodToAdapter);
        this.installedCode = installedCode;
    }
}
