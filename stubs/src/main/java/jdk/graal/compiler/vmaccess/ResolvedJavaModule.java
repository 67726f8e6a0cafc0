// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vmaccess;

public class ResolvedJavaModule {

    public String isNamed() {
        return null;
    }

    public Object getName() {
        return null;
    }
}
