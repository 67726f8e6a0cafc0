package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.graal.hosted.runtimecompilation.RuntimeCompilationFeature;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Handle for installed code referenced from an auxiliary image. It is either an
 * {@link AuxiliaryInstalledCode} that carries persisted code, or an {@link InstalledCodeHandle}
 * that only wraps the installed code.
 */
abstract class ImageSupport {
    /**
     * The installed code that this handle stands for.
     */
    final SubstrateInstalledCode installedCode;

    ImageSupport(SubstrateInstalledCode installedCode) {
        this.installedCode = installedCode;
    }

    /**
     * Builds a persisting handle only for live code whose entry point yields an
     * AuxiliaryInstalledCode; dead code, or a null result, gets a plain InstalledCodeHandle that
     * carries no code.
     */
    static ImageSupport createFor(SubstrateInstalledCode code, AuxiliaryImageObjectReplacer.Access access) {
        AuxiliaryInstalledCode auxCode = null;
        if (code.isAlive()) {
            auxCode = AuxiliaryInstalledCode.fromCodeAddress(code, code.getEntryPoint(), access);
        }
        if (auxCode == null) {
            return new InstalledCodeHandle(code);
        } else {
            return auxCode;
        }
    }

    abstract boolean isPersisted();

    /**
     * Folded at build time, so runtime compilation support is decided once per image.
     */
    @Fold
    static boolean isSupportedInCurrentImage() {
        return ImageSingletons.contains(RuntimeCompilationFeature.class);
    }
}
