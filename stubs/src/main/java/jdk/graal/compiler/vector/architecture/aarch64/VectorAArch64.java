// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture.aarch64;

import jdk.graal.compiler.vector.architecture.VectorArchitecture;

/** The vector instructions of AArch64 targets. */
public class VectorAArch64 extends VectorArchitecture {
    private final jdk.vm.ci.aarch64.AArch64 arch;

    public VectorAArch64(jdk.vm.ci.aarch64.AArch64 arch, boolean enabled, int referenceSize, boolean haveCompressedReferences, int objectAlignment) {
        super(enabled, referenceSize, haveCompressedReferences, objectAlignment);
        this.arch = arch;
    }
}
