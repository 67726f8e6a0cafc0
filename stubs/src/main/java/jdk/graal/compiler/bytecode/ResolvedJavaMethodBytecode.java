// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.bytecode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class ResolvedJavaMethodBytecode {
    private final ResolvedJavaMethod method;
    private final Object origin;

    public ResolvedJavaMethodBytecode(ResolvedJavaMethod arg0, Object arg1) {
        this.method = arg0;
        this.origin = arg1;
    }

    public ResolvedJavaMethod getMethod() {
        return method;
    }

    public Object getOrigin() {
        return origin;
    }
}
