/*
 * Extends the hybrid layout rules so that String is laid out as a hybrid object, with its value
 * array stored inline as bytes, whenever string inlining is on. Each query answers for String or
 * its value field when the option is enabled and otherwise defers to the superclass. inspectHybrid
 * supplies the element type and array field that String needs.
 */
package com.oracle.svm.enterprise.hosted.config;

import com.oracle.svm.enterprise.core.hybrid.HybridState;
import com.oracle.svm.enterprise.hosted.hybrid.StringValueAccess;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedInstanceClass;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public class StringInliningLayoutSupport extends HybridLayoutSupport {

    @Override
    public boolean isHybrid(ResolvedJavaType type) {
        // && binds tighter than ||, so this reads as (inlining on and String) or whatever the
        // superclass says.
        return HybridState.useStringInlining() && StringValueAccess.getInstance().isStringType(type) || super.isHybrid(type);
    }

    @Override
    public boolean isHybridField(HostedField field) {
        return HybridState.useStringInlining() && StringValueAccess.getInstance().isStringValueField(field) || super.isHybridField(field);
    }

    @Override
    public boolean canHybridFieldsBeDuplicated(HostedType type) {
        return HybridState.useStringInlining() && StringValueAccess.getInstance().isStringType(type) || super.canHybridFieldsBeDuplicated(type);
    }

    @Override
    public boolean canInstantiateAsInstance(HostedType type) {
        return HybridState.useStringInlining() && StringValueAccess.getInstance().isStringType(type) || super.canInstantiateAsInstance(type);
    }

    @Override
    public HybridInfo inspectHybrid(HostedInstanceClass clazz, MetaAccessProvider metaAccess) {
        // The check is made on the class's elemental type, and only a String match takes the
        // custom branch.
        if (HybridState.useStringInlining() && StringValueAccess.getInstance().isStringType(clazz.getElementalType())) {
            // The inline array elements are bytes, looked up as a hosted type through the given
            // meta access.
            HostedType baseElementType = (HostedType) metaAccess.lookupJavaType(byte.class);
            HostedField arrayField = StringValueAccess.getInstance().getHostedValueField();
            // Passing null records no separate length field in the HybridInfo, only the element
            // type and the value field.
            HostedField arrayLengthField = null;
            return new HybridInfo(baseElementType, arrayField, arrayLengthField);
        } else {
            return super.inspectHybrid(clazz, metaAccess);
        }
    }
}
