// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.type;

import java.util.LinkedHashSet;
import java.util.Set;

import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.hosted.webimage.codegen.heap.ConstantMap;

/** Which types the generated code names, and the constants it keeps. */
public class TypeControl {
    private final ConstantMap constantMap;
    private final Set<HostedType> requestedTypes = new LinkedHashSet<>();

    public TypeControl(ConstantMap constantMap) {
        this.constantMap = constantMap;
    }

    public ConstantMap getConstantMap() {
        return constantMap;
    }

    /** The type's name in the generated code, which from now on declares the type. */
    public String requestTypeName(HostedType type) {
        requestedTypes.add(type);
        return type.toJavaName(false).replace('.', '_').replace('$', '_');
    }
}
