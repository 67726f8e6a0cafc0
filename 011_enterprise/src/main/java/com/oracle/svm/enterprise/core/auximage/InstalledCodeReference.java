/*
 * Wraps a SubstrateInstalledCode as an auxiliary code handle whose isValid check always reports
 * false.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;

final class InstalledCodeReference extends AuxiliaryCodeHandle {
    InstalledCodeReference(SubstrateInstalledCode installedCode) {
        super(installedCode);
    }

    @Override
    boolean isValid() {
        return false;
    }
}
