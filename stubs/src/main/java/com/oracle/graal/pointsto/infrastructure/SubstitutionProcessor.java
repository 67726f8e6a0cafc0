// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Maps the types, methods and fields of the class files to the ones the analysis sees; the default keeps each. */
public abstract class SubstitutionProcessor {
    public ResolvedJavaType lookup(ResolvedJavaType type) {
        return type;
    }

    public ResolvedJavaType resolve(ResolvedJavaType type) {
        return type;
    }

    public ResolvedJavaMethod lookup(ResolvedJavaMethod method) {
        return method;
    }

    public ResolvedJavaMethod resolve(ResolvedJavaMethod method) {
        return method;
    }

    public ResolvedJavaField lookup(ResolvedJavaField field) {
        return field;
    }
}
