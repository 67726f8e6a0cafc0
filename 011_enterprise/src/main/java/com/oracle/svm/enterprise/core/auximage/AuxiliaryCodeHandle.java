/*
 * Wraps an installed code object as a handle for the auxiliary image. `select` builds a live
 * auxiliary-code handle when the code is alive and its entry point resolves, and otherwise a plain
 * `InstalledCodeReference`. `isSupportedInCurrentImage` tells whether runtime compilation is
 * registered in the image.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.graal.hosted.runtimecompilation.RuntimeCompilationFeature;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;

abstract class AuxiliaryCodeHandle {

    final SubstrateInstalledCode installedCode;

    AuxiliaryCodeHandle(SubstrateInstalledCode installedCode) {
        this.installedCode = installedCode;
    }

    /**
     * The entry point is looked up only for alive code, so dead code and a null lookup result both
     * lead to an `InstalledCodeReference`.
     */
    static AuxiliaryCodeHandle select(SubstrateInstalledCode code, AuxiliaryImageObjectReplacer.Access access) {
        InstalledAuxiliaryCode aliveCode = null;
        if (code.isAlive()) {
            aliveCode = InstalledAuxiliaryCode.fromCodeAddress(code, code.getEntryPoint(), access);
        }
        if (aliveCode == null) {
            /* Not alive, or no auxiliary code for the entry point: fall back to a plain reference */
            return new InstalledCodeReference(code);
        }
        return aliveCode;
    }

    abstract boolean isValid();

    @Fold
    static boolean isSupportedInCurrentImage() {
        return ImageSingletons.contains(RuntimeCompilationFeature.class);
    }
}
