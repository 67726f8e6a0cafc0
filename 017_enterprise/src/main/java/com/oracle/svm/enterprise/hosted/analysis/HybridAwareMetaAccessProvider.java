package com.oracle.svm.enterprise.hosted.analysis;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.core.hybrid.HybridOptions;
import com.oracle.svm.enterprise.hosted.hybrid.HybridSupport;

import jdk.vm.ci.meta.ResolvedJavaType;

public class HybridAwareMetaAccessProvider extends AnalysisMetaAccessExtensionProvider {
    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        // Hybrid types get no constant-folded allocation while string inlining is on; other types
        // use the default rule.
        if (HybridOptions.useStringInlining() && HybridSupport.singleton().isHybridType(type)) {
            /* Hybrid types are excluded while string inlining is in use. */
            return false;
        }

        return super.canConstantFoldDynamicAllocation(type);
    }

    @Override
    public boolean canVirtualize(ResolvedJavaType type) {
        // The same exclusion applies to virtualization, so hybrid allocations stay real while
        // string inlining is on.
        if (HybridOptions.useStringInlining() && HybridSupport.singleton().isHybridType(type)) {
            /* Hybrid types are excluded while string inlining is in use. */
            return false;
        }

        return super.canVirtualize(type);
    }
}
