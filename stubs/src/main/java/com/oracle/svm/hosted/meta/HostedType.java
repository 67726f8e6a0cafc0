// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.hub.DynamicHub;

import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.JavaKind;

/** A type as the image's compiler sees it; the JVMCI members are the host's. */
public abstract class HostedType implements ResolvedJavaType {
    protected int typeID;

    public int getTypeID() {
        return typeID;
    }

    /** For an array type, its innermost element type; else the type itself. */
    public abstract HostedType getBaseType();

    public String toClassName() {
        return toJavaName(true);
    }

    public boolean isPrimitive() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public AnalysisType getWrapped() {
        return null;
    }
    /** The array type of this component type, once the universe has made it. */
    protected HostedArrayClass arrayClass;

    @Override
    public HostedArrayClass getArrayClass() {
        return arrayClass;
    }
    public DynamicHub getHub() { return null; }

    public Class<?> getJavaClass() {
        return getWrapped().getJavaClass();
    }
}
