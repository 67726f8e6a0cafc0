// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vmaccess;

/** A module as the compiler sees it: here the run-time module it stands for. */
public class ResolvedJavaModule {
    private final String name;

    /** The module of that name; null names the unnamed module. */
    public ResolvedJavaModule(String name) {
        this.name = name;
    }

    public boolean isNamed() {
        return name != null;
    }

    public String getName() {
        return name;
    }
}
