// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

import jdk.vm.ci.meta.JavaKind;
/** What the compiler knows about the values of a node. */
public abstract class Stamp {

    /** The kind of the values on the stack; a stamp that is no primitive value has none. */
    public JavaKind getStackKind() {
        return JavaKind.Illegal;
    }

    /** An empty stamp has no values: the node is never reached. */
    public boolean isEmpty() {
        return false;
    }

    /** The Java type of the values; a stamp that knows no type has none. */
    public jdk.vm.ci.meta.ResolvedJavaType javaType(jdk.vm.ci.meta.MetaAccessProvider metaAccess) {
        return null;
    }
}
