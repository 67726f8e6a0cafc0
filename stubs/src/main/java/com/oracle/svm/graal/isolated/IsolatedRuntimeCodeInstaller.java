// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.isolated;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.isolated.ClientHandle;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;

import jdk.graal.compiler.code.CompilationResult;

/** Installs code compiled in the compiler isolate into the client isolate. */
public final class IsolatedRuntimeCodeInstaller {

    private IsolatedRuntimeCodeInstaller() {
    }

    /** The installed code that the factory of the client made, as a handle of the client. */
    public static ClientHandle<SubstrateInstalledCode> installInClientIsolate(SharedRuntimeMethod compiledMethod, ClientHandle<? extends SharedRuntimeMethod> clientMethod, CompilationResult result,
                    ClientHandle<? extends SubstrateInstalledCode.Factory> installedCodeFactory) {
        throw new UnsupportedOperationException("compiler isolates exist only in a built image");
    }
}
