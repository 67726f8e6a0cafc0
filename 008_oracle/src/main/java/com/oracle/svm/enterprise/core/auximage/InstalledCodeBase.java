/*
 * Common base for handles that stand for a SubstrateInstalledCode; create picks a snapshot when
 * the code is alive and can be captured at its entry point, and otherwise a FallbackCodeHandle,
 * and each subclass reports validity through isCodeValid.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.graal.hosted.RuntimeCompilationFeature;

import jdk.graal.compiler.api.replacements.Fold;

abstract class InstalledCodeBase {

    final SubstrateInstalledCode installedCode;

    InstalledCodeBase(SubstrateInstalledCode installedCode) {
        this.installedCode = installedCode;
    }

    static InstalledCodeBase create(SubstrateInstalledCode installedCode, AuxiliaryImageObjectReplacer.Access access) {
        InstalledCodeSnapshot snapshot = null;
        // Code that is no longer alive is never snapshotted; it goes straight to the fallback
        // handle.
        if (installedCode.isAlive()) {
            snapshot = InstalledCodeSnapshot.ofCodeAddress(installedCode, installedCode.getEntryPoint(), access);
        }
        /*
         * Without a snapshot of live code, a fallback handle is used instead.
         */
        if (snapshot == null) {
            return new FallbackCodeHandle(installedCode);
        }
        return snapshot;
    }

    abstract boolean isCodeValid();

    @Fold
    static boolean isSupportedInCurrentImage() {
        return RuntimeCompilationFeature.isEnabledAndNotLibgraal();
    }
}
