/*
 * Computes the byte offset of an array's first element from a compiler stamp by reading the layout
 * encoding of the stamp type's hub and narrowing the offset to an int.
 */
package com.oracle.svm.enterprise.core.guardhoisting;

import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.meta.SharedType;

import jdk.vm.ci.meta.MetaAccessProvider;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.type.Stamp;

public class ArrayBaseOffsets {
    public static int arrayBaseOffset(MetaAccessProvider meta, Stamp stamp) {
        SharedType type = (SharedType) stamp.javaType(meta);
        DynamicHub hub = type.getHub();
        int layoutEncoding = hub.getLayoutEncoding();
        // Callers must pass the stamp of an array type; any other layout encoding fails this
        // assertion.
        assert LayoutEncoding.isArray(layoutEncoding);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(layoutEncoding).rawValue());
    }
}
