/*
 * Widens hybrid layout support so that string types are treated as hybrid objects whose hybrid
 * field is the string value field, while other types and fields keep the inherited answers. The
 * StringValueLookup singleton decides what counts as a string type or string value field. Its
 * checks come first and skip the superclass calls when they match.
 */
package com.oracle.svm.enterprise.hosted.layout;

import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedInstanceClass;
import com.oracle.svm.hosted.meta.HostedType;

import com.oracle.svm.enterprise.hosted.stringinlining.StringValueLookup;

public class HybridLayout2 extends HybridLayoutSupport {

    @Override
    public boolean isHybrid(HostedType type) {
        return StringValueLookup.getInstance().isStringType(type) || super.isHybrid(type);
    }

    @Override
    public boolean isHybridField(HostedField field) {
        return StringValueLookup.getInstance().isStringValueField(field) || super.isHybridField(field);
    }

    @Override
    public boolean canHybridFieldsBeDuplicated(HostedType type) {
        return StringValueLookup.getInstance().isStringType(type) || super.canHybridFieldsBeDuplicated(type);
    }

    @Override
    public HybridFields findHybridFields(HostedInstanceClass clazz) {
        // The check uses the class's elemental type. For string types, the hybrid fields are the
        // hosted string value field with a null second component; other classes use the inherited
        // search.
        if (StringValueLookup.getInstance().isStringType(clazz.getElementalType())) {
            HostedField field = StringValueLookup.getInstance().getHostedStringValueField();
            return new HybridFields(field, null);
        }
        return super.findHybridFields(clazz);
    }
}
