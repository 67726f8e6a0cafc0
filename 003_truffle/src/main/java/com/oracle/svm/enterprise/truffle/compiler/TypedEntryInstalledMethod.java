/*
 * A typed entry method that additionally holds a SubstrateInstalledCode; construction forwards
 * name, signature, constants, indirect flag and original method to TypedEntryMethod and stores the
 * installed code in a package-visible final field.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.graal.meta.SubstrateSignature;

import jdk.vm.ci.meta.JavaConstant;

final class TypedEntryInstalledMethod extends TypedEntryMethod {

    final SubstrateInstalledCode installedCode;

    TypedEntryInstalledMethod(String name, SubstrateSignature signature, JavaConstant[] constants, boolean isIndirect,
                    SharedRuntimeMethod original, SubstrateInstalledCode installedCode) {
        super(name, signature, constants, isIndirect, original);
        this.installedCode = installedCode;
    }
}
