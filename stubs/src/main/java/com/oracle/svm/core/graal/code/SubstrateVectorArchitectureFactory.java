// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.vm.ci.code.Architecture;

/** Makes the image's one vector architecture, the same for every lowering provider. */
public class SubstrateVectorArchitectureFactory {
    /** Makes a vector architecture of the target's architecture and heap settings. */
    @FunctionalInterface
    public interface VectorArchitectureCreator<A extends Architecture> {
        VectorArchitecture create(A arch, boolean enabled, int referenceSize, boolean haveCompressedReferences, int objectAlignment);
    }

    private VectorArchitecture vectorArchitecture;

    /** The vector architecture, made by the creator on the first call. */
    protected synchronized <A extends Architecture> VectorArchitecture getSingletonVectorArchitecture(VectorArchitectureCreator<A> creator, A arch, boolean enabled, int referenceSize,
                    boolean haveCompressedReferences, int objectAlignment) {
        if (vectorArchitecture == null) {
            vectorArchitecture = creator.create(arch, enabled, referenceSize, haveCompressedReferences, objectAlignment);
        }
        return vectorArchitecture;
    }
}
