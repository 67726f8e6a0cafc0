/*
 * When string inlining is enabled, types the hybrid registry reports as hybrid may neither have
 * dynamic allocations constant-folded nor be virtualized; every other type, and every type while
 * string inlining is off, gets the analysis default.
 */
package com.oracle.svm.enterprise.hosted.analysis;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.core.hybrid.HybridConfig;
import com.oracle.svm.enterprise.hosted.hybrid.HybridTypeRegistry;

import jdk.vm.ci.meta.ResolvedJavaType;

public class StringInliningMetaAccess extends AnalysisMetaAccessExtensionProvider {

    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        if (HybridConfig.useStringInlining() && HybridTypeRegistry.singleton().isHybrid(type)) {
            return false;
        }
        return super.canConstantFoldDynamicAllocation(type);
    }

    @Override
    public boolean canVirtualize(ResolvedJavaType type) {
        if (HybridConfig.useStringInlining() && HybridTypeRegistry.singleton().isHybrid(type)) {
            return false;
        }
        return super.canVirtualize(type);
    }
}
