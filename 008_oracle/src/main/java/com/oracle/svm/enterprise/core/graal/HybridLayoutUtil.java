/*
 * Reads an array base offset from the layout encoding of a hybrid hosted type's hub.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.NumUtil;

public class HybridLayoutUtil {
    /**
     * The argument must be a HostedType with a hybrid layout; the raw word offset is narrowed to
     * int with a checked conversion.
     */
    public static int getHybridArrayBaseOffset(ResolvedJavaType elementType) {
        final int layoutEncoding = ((HostedType) elementType).getHub().getLayoutEncoding();
        assert LayoutEncoding.isHybrid(layoutEncoding);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(layoutEncoding).rawValue());
    }

}
