/*
 * Makes the Substrate meta-access extension refuse to constant-fold dynamic allocations of String,
 * or to virtualize String, while string inlining is active. Every other type, and every type when
 * inlining is off, gets the superclass answer.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.core.hybrid.HybridState;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class StringAwareMetaAccess extends SubstrateMetaAccessExtensionProvider {
    private final MetaAccessProvider metaAccess;

    public StringAwareMetaAccess(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    /**
     * Disables dynamic constant folding and virtualization of strings if string inlining is
     * enabled.
     */
    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        if (HybridState.useStringInlining() && isStringType(type)) {
            return false;
        }
        return super.canConstantFoldDynamicAllocation(type);
    }

    @Override
    public boolean canVirtualize(ResolvedJavaType type) {
        // Escape analysis may not turn a String into a virtual object while string inlining is on;
        // the check matches the one above.
        if (HybridState.useStringInlining() && isStringType(type)) {
            return false;
        }
        return super.canVirtualize(type);
    }

    /**
     * Resolves String through the wrapped provider on each call and compares it by equality with
     * the given type.
     */
    private boolean isStringType(ResolvedJavaType type) {
        return metaAccess.lookupJavaType(String.class).equals(type);
    }
}
