// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;

public class SubstrateTargetDescription extends SubstrateTarget {
    public SubstrateTargetDescription(Architecture arch, boolean isMP, int stackAlignment, int implicitNullCheckLimit, boolean inlineObjects) {
        super(arch, isMP, stackAlignment, implicitNullCheckLimit, inlineObjects);
    }
}
