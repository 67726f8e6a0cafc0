// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import jdk.vm.ci.meta.ResolvedJavaType;

public class AnalysisMetaAccessExtensionProvider extends jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider {
    public AnalysisMetaAccessExtensionProvider(AnalysisUniverse arg0) {
    }


    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        return false;
    }

    public boolean canVirtualize(ResolvedJavaType instanceType) {
        return false;
    }
}
