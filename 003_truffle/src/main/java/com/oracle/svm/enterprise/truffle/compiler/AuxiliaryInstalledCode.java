/*
 * Installed code for an auxiliary image that, once the observer callback reports all auxiliary
 * image code installed, registers itself with TruffleCallTargetSupport only if still valid.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageCodeObserver;
import com.oracle.svm.graal.meta.SubstrateInstalledCodeImpl;

final class AuxiliaryInstalledCode extends SubstrateInstalledCodeImpl implements AuxiliaryImageCodeObserver {

    AuxiliaryInstalledCode(String name) {
        super(name, null);
    }

    @Override
    public void afterAllAuxiliaryImageCodeInstalled() {
        // Code invalidated before the callback is never registered.
        if (isValid()) {
            TruffleCallTargetSupport.singleton().registerInstalledCode(this);
        }
    }
}
