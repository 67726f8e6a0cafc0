// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.bytecode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class ResolvedJavaMethodBytecode {
    public ResolvedJavaMethodBytecode(ResolvedJavaMethod arg0, Object arg1) {
    }


    public Object getMethod() {
        return null;
    }

    public Object getOrigin() {
        return null;
    }
}
