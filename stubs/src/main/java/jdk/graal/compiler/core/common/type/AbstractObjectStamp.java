// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

import jdk.vm.ci.meta.ResolvedJavaType;

public class AbstractObjectStamp extends AbstractPointerStamp {

    /**
     * Always false in this stub, unlike the compiler, which reports whether the stamp excludes
     * null.
     */
    public boolean nonNull() {
        return false;
    }

    public Stamp asNonNull() {
        return this;
    }

    public boolean isExactType() {
        return false;
    }

    public ResolvedJavaType type() {
        return null;
    }

    public boolean alwaysNull() {
        return false;
    }

    public ResolvedJavaType javaType(Object arg0) {
        return null;
    }
}
