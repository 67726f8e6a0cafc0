/*
 * Reads a hybrid layout's array base offset from a hosted type's hub. The argument must be a
 * HostedType whose layout encoding is hybrid, or the cast or assertion fails.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.vm.ci.meta.ResolvedJavaType;

public class HybridArrayOpSupport {

    public static int getArrayBaseOffset(ResolvedJavaType arrayType) {
        int layoutEncoding = ((HostedType) arrayType).getHub().getLayoutEncoding();
        assert LayoutEncoding.isHybrid(layoutEncoding);
        return NumUtil.safeToInt(LayoutEncoding.getArrayBaseOffset(layoutEncoding).rawValue());
    }
}
