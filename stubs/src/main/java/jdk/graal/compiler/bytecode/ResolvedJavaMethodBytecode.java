// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.bytecode;

public class ResolvedJavaMethodBytecode {

    public Object getMethod() {
        return null;
    }

    public Object getOrigin() {
        return null;
    }
}
