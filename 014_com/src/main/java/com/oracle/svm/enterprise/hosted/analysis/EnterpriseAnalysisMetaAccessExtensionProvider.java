/*
 * When string inlining is on, types that HostedStringSupport reports as string classes are neither
 * constant-folded on dynamic allocation nor virtualized. Every other type, and every type while
 * inlining is off, gets the superclass answer.
 */
package com.oracle.svm.enterprise.hosted.analysis;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccessExtensionProvider;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.enterprise.hosted.hybrid.HostedStringSupport;

import jdk.vm.ci.meta.ResolvedJavaType;

public class EnterpriseAnalysisMetaAccessExtensionProvider extends AnalysisMetaAccessExtensionProvider {

    public EnterpriseAnalysisMetaAccessExtensionProvider(AnalysisUniverse aUniverse) {
        super(aUniverse);
    }

    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        // useStringInlining is checked first, so the HostedStringSupport singleton is looked up
        // only while inlining is enabled.
        if (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringClass(type)) {
            return false;
        }
        return super.canConstantFoldDynamicAllocation(type);
    }

    @Override
    public boolean canVirtualize(ResolvedJavaType instanceType) {
        if (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringClass(instanceType)) {
            return false;
        }
        return super.canVirtualize(instanceType);
    }
}
