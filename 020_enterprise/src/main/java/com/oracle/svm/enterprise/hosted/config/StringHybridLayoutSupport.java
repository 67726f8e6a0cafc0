/*
 * When String inlining is on, this layout support treats String as a hybrid object whose hybrid
 * array is String.value, with byte elements. Each override ORs a String-specific test with the
 * superclass answer, so String inlining only adds hybrid cases and never removes one the base
 * class reports. When inlining is off, every method gives exactly the superclass result.
 */
package com.oracle.svm.enterprise.hosted.config;

import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.hosted.hybrid.StringInliningSupport;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedInstanceClass;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * The String tests go through the StringInliningSupport singleton, so these methods may only run
 * after the feature has registered it before analysis.
 */
public class StringHybridLayoutSupport extends HybridLayoutSupport {
    @Override
    public boolean isHybrid(ResolvedJavaType type) {
        return (HybridSingleton.useStringInlining() && StringInliningSupport.getInstance().isStringType(type)) ||
               super.isHybrid(type);
    }
    @Override
    public boolean isHybridField(HostedField field) {
        return (HybridSingleton.useStringInlining() && StringInliningSupport.getInstance().isHostedValueField(field)) ||
               super.isHybridField(field);
    }
    @Override
    public boolean canHybridFieldsBeDuplicated(HostedType type) {
        return (HybridSingleton.useStringInlining() && StringInliningSupport.getInstance().isHostedStringType(type)) ||
               super.canHybridFieldsBeDuplicated(type);
    }
    @Override
    public boolean canInstantiateAsInstance(HostedType type) {
        return (HybridSingleton.useStringInlining() && StringInliningSupport.getInstance().isHostedStringType(type)) ||
               super.canInstantiateAsInstance(type);
    }

    @Override
    public HybridInfo inspectHybrid(HostedInstanceClass clazz, MetaAccessProvider metaAccess) {
        // For a String, the hybrid info is built by hand rather than derived from the class.
        if (HybridSingleton.useStringInlining() && StringInliningSupport.getInstance().isStringType(clazz.getElementalType())) {
            // getHostedValueField resolves lazily through the hosted meta access, which is set in
            // beforeUniverseBuilding, so this needs that step to have run.
            return new HybridInfo((HostedType) metaAccess.lookupJavaType(byte.class), StringInliningSupport.getInstance().getHostedValueField());
        }
        return super.inspectHybrid(clazz, metaAccess);
    }
}
