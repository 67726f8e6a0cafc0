// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

import jdk.vm.ci.meta.ResolvedJavaType;

public class TypeReference {
    private final ResolvedJavaType type;

    private TypeReference(ResolvedJavaType type) {
        this.type = type;
    }

    /** A reference to the type, trusted without recording an assumption. */
    public static TypeReference createTrustedWithoutAssumptions(ResolvedJavaType type) {
        return new TypeReference(type);
    }

    public ResolvedJavaType getType() {
        return type;
    }


    public static TypeReference createExactTrusted(ResolvedJavaType arg0) {
        return new TypeReference(arg0);
    }

    public static TypeReference createTrusted(Object arg0, ResolvedJavaType arg1) {
        // Null here, unlike Graal, which makes a reference to the type.
        return null;
    }

    public static TypeReference create(Object arg0, ResolvedJavaType arg1) {
        return null;
    }
}
