/*
 * Extends the hybrid layout rules so that, when string inlining is enabled, the string class
 * recognized by HostedStringSupport is laid out as a hybrid with an inline byte array. Each
 * override tests the string case first and otherwise returns the base class's answer unchanged.
 * With inlining off, every method behaves exactly like the base class.
 */
package com.oracle.svm.enterprise.hosted.config;

import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.enterprise.hosted.hybrid.HostedStringSupport;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedInstanceClass;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

@SingletonTraits(access = BuiltinTraits.AllAccess.class,
                 layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class,
                 layeredInstallationKind = SingletonLayeredInstallationKind.Duplicable.class,
                 other = BuiltinTraits.PartiallyLayerAware.class)
public class EnterpriseHybridLayoutSupport extends HybridLayoutSupport {

    @Override
    public boolean isHybrid(ResolvedJavaType clazz) {
        // useStringInlining is checked first, so HostedStringSupport is only consulted when
        // inlining is enabled.
        return (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringClass(clazz)) ||
                        super.isHybrid(clazz);
    }

    @Override
    public boolean isHybridField(HostedField field) {
        // Treats the string's value field as the hybrid field whenever inlining is on.
        return (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringValueField(field)) ||
                        super.isHybridField(field);
    }

    @Override
    public boolean canHybridFieldsBeDuplicated(HostedType clazz) {
        // String hybrid fields may be duplicated, and strings may be instantiated as plain
        // instances, in addition to whatever the base class allows.
        return (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringClass(clazz)) ||
                        super.canHybridFieldsBeDuplicated(clazz);
    }

    @Override
    public boolean canInstantiateAsInstance(HostedType clazz) {
        return (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringClass(clazz)) ||
                        super.canInstantiateAsInstance(clazz);
    }

    @Override
    public HybridInfo inspectHybrid(HostedInstanceClass hybridClass, MetaAccessProvider metaAccess) {
        // The string check uses the hybrid class's elemental type, cast to a resolved type.
        if (StringInliningSupport.useStringInlining() && HostedStringSupport.singleton().isStringClass((ResolvedJavaType) hybridClass.getElementalType())) {
            // note: the cast requires a hosted meta access provider
            HostedType arrayComponentType = (HostedType) metaAccess.lookupJavaType(byte.class);
            HostedField valueField = HostedStringSupport.singleton().getHostedStringValueField();
            // For strings the array part uses byte elements and the hosted string value field, so
            // string contents sit inline rather than in a separate array.
            return new HybridInfo(arrayComponentType, valueField);
        }
        return super.inspectHybrid(hybridClass, metaAccess);
    }
}
