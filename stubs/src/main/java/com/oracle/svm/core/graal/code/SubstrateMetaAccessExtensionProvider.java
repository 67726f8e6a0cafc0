// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.vm.ci.meta.ResolvedJavaType;

public class SubstrateMetaAccessExtensionProvider extends jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider {

    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        return false;
    }

    public boolean canVirtualize(ResolvedJavaType instanceType) {
        return false;
    }
}
