/*
 * Overrides two type checks for the String type only while string inlining is on. In that case
 * String allocations are not constant-folded and String objects are not virtualized. For any other
 * type, or with inlining off, the answers come from the Substrate superclass.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.core.hybrid.HybridState;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class StringAwareMetaAccessExtensionProvider extends SubstrateMetaAccessExtensionProvider {
    /**
     * Used only to look up the String type for comparison.
     */
    private final MetaAccessProvider metaAccess;

    public StringAwareMetaAccessExtensionProvider(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        if (HybridState.useStringInlining() && isStringType(type)) {
            /* No constant-folding of String allocations when string inlining is used. */
            return false;
        } else {
            return super.canConstantFoldDynamicAllocation(type);
        }
    }

    @Override
    public boolean canVirtualize(ResolvedJavaType type) {
        // Refusing virtualization means String objects stay real allocations rather than being
        // replaced by virtual objects.
        if (HybridState.useStringInlining() && isStringType(type)) {
            /* No virtualization of String when string inlining is used. */
            return false;
        } else {
            return super.canVirtualize(type);
        }
    }

    /**
     * Compares for equality with the String type from meta access; any other type gives false.
     */
    private boolean isStringType(ResolvedJavaType type) {
        return metaAccess.lookupJavaType(String.class).equals(type);
    }
}
