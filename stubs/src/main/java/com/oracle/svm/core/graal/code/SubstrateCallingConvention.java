// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaKind;

/** A calling convention of the image, which also knows the kinds its arguments are stored as. */
public class SubstrateCallingConvention extends CallingConvention {
    private final JavaKind[] argumentStorageKinds;

    public SubstrateCallingConvention(JavaKind[] argumentStorageKinds, int stackSize, AllocatableValue returnLocation, AllocatableValue... locations) {
        super(stackSize, returnLocation, locations);
        this.argumentStorageKinds = argumentStorageKinds;
    }

    public JavaKind[] getArgumentStorageKinds() {
        return argumentStorageKinds;
    }
}
