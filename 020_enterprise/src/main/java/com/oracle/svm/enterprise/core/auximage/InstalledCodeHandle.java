/*
 * Wraps a SubstrateInstalledCode as ImageSupport whose isPersisted check always answers false.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;

final class InstalledCodeHandle extends ImageSupport {

    InstalledCodeHandle(SubstrateInstalledCode installedCode) {
        super(installedCode);
    }

    @Override
    boolean isPersisted() {
        return false;
    }
}
