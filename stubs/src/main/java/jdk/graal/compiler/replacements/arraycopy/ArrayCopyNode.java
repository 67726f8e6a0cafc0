// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

import jdk.vm.ci.meta.JavaKind;

public class ArrayCopyNode {

    public JavaKind getElementKind() {
        return null;
    }

    public boolean isExact() {
        return false;
    }
}
