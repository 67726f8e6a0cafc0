// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.meta;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;

import jdk.graal.compiler.code.CompilationResult;

public class RuntimeCodeInstaller {

    /** Installs the compiled code of the method into the installed code object. */
    public static void install(SharedRuntimeMethod method, CompilationResult result, SubstrateInstalledCode installedCode) {
        throw new UnsupportedOperationException("code is installed only in a built image");
    }
}
