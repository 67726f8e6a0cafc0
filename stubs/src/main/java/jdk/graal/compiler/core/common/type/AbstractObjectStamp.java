// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

import jdk.vm.ci.meta.ResolvedJavaType;

public class AbstractObjectStamp {

    public boolean nonNull() {
        return false;
    }

    public Object asNonNull() {
        return null;
    }

    public boolean isExactType() {
        return false;
    }

    public boolean type() {
        return false;
    }

    public boolean alwaysNull() {
        return false;
    }

    public ResolvedJavaType javaType(Object arg0) {
        return null;
    }
}
