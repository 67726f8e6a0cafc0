package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateMetaAccessExtensionProvider;

import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Meta access extension that, when string inlining is enabled, keeps {@link String} objects from
 * being virtualized and from having their dynamic allocation constant folded.
 */
public class StringAwareMetaAccessProvider extends SubstrateMetaAccessExtensionProvider {
    /**
     * Used only to look up String, so the type check below compares against exactly one resolved
     * type.
     */
    private final MetaAccessProvider metaAccess;

    public StringAwareMetaAccessProvider(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    /**
     * Under string inlining, a String allocation is never constant folded, since its inline array
     * part needs hybrid handling.
     */
    @Override
    public boolean canConstantFoldDynamicAllocation(ResolvedJavaType type) {
        // A String needs additional hybrid-specific handling
        if (HybridSingleton.useStringInlining() && isStringType(type)) {
            return false;
        }
        return super.canConstantFoldDynamicAllocation(type);
    }

    /**
     * Under string inlining, Strings are never virtualized, so the String-specific lowering of
     * their hybrid layout always sees a real object.
     */
    @Override
    public boolean canVirtualize(ResolvedJavaType type) {
        // A String needs additional hybrid-specific handling
        if (HybridSingleton.useStringInlining() && isStringType(type)) {
            return false;
        }
        return super.canVirtualize(type);
    }

    private boolean isStringType(ResolvedJavaType type) {
        return metaAccess.lookupJavaType(String.class).equals(type);
    }
}
