/*
 * With string inlining on, String is never constant-folded as a dynamic allocation and never
 * virtualized; every other type gets the inherited answer. Both checks compare against the String
 * type looked up through the stored meta access.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class SubstrateEnterpriseMetaAccessExtensionProvider extends SubstrateMetaAccessExtensionProvider {

    private final MetaAccessProvider metaAccess;

    public SubstrateEnterpriseMetaAccessExtensionProvider(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        if (StringInliningSupport.useStringInlining() && isStringClass(type)) {
            return false;
        }
        return super.canConstantFoldDynamicAllocation(type);
    }

    @Override
    public boolean canVirtualize(ResolvedJavaType instanceType) {
        if (StringInliningSupport.useStringInlining() && isStringClass(instanceType)) {
            return false;
        }
        return super.canVirtualize(instanceType);
    }

    /**
     * Looks String up again on each call and compares with equals, so only String itself matches.
     */
    private boolean isStringClass(ResolvedJavaType type) {
        return metaAccess.lookupJavaType(String.class).equals(type);
    }
}
