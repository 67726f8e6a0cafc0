// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.meta;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;

import jdk.graal.compiler.code.CompilationResult;

/** Copies compiled code into executable memory of the running image. */
public class InstalledCodeBuilder {
    public InstalledCodeBuilder(SharedRuntimeMethod method, CompilationResult compilation, SubstrateInstalledCode installedCode, Object installedCodeFactory) {
    }

    /**
     * Always throws here, unlike the real builder, which installs the code.
     */
    public void install() {
        throw new UnsupportedOperationException("code is installed only in a built image");
    }
}
