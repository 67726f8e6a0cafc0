// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.architecture.amd64;

import jdk.graal.compiler.vector.architecture.VectorArchitecture;

/** The vector instructions of AMD64 targets. */
public class VectorAMD64 extends VectorArchitecture {
    private final jdk.vm.ci.amd64.AMD64 arch;

    public VectorAMD64(jdk.vm.ci.amd64.AMD64 arch, boolean enabled, int referenceSize, boolean haveCompressedReferences, int objectAlignment) {
        super(enabled, referenceSize, haveCompressedReferences, objectAlignment);
        this.arch = arch;
    }
}
